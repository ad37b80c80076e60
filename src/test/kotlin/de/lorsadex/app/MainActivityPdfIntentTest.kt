/*
 * Launches MainActivity with a PDF handed to it at start.
 */
package de.lorsadex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityPdfIntentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pdfSharedAtStartIsImportedAndItsFailureShown() {
        // No provider serves this file, so the import fails and runTask shows why.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse("content://de.lorsadex.test/rechnung.pdf"), "application/pdf")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("Das hat nicht geklappt", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
