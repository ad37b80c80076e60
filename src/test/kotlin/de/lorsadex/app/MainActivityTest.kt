/*
 * Launches MainActivity and walks through the app shell: the four screens behind the bottom bar,
 * and the editor for a manual receipt.
 */
package de.lorsadex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun reachesEachScreenAndTheEditor() {
        compose.onNodeWithText("Deine Einkäufe").assertExists()
        compose.onNodeWithText("Belege").performClick()
        compose.onNodeWithText(RECEIPTS_TEXT).assertExists()
        compose.onNodeWithText("Auswertung").performClick()
        compose.onNodeWithText("Als Excel speichern").assertExists()
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithText("Export & Sicherung").assertExists()
        compose.onNodeWithText("Start").performClick()
        compose.onNodeWithText("Ohne Foto von Hand erfassen").performScrollTo().performClick()
        compose.onNodeWithText(EDITOR_TEXT).assertExists()
        // The bottom bar gives way to the editor.
        compose.onNodeWithText("Einstellungen").assertDoesNotExist()
    }

    companion object {
        const val RECEIPTS_TEXT = "Belege"
        const val EDITOR_TEXT = "Einkauf speichern"
    }
}
