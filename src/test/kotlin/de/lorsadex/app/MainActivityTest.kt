/*
 * Launches MainActivity and walks through the app shell: the four screens behind the bottom bar,
 * the editor for a manual receipt, and the home screen with a stored receipt.
 */
package de.lorsadex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The compose rule starts MainActivity before each test. The first test taps the bottom-bar labels
 * and checks one text per screen, then opens the editor. The second test saves a receipt through
 * the activity's own view model and waits for the home screen to show it. The database is emptied
 * after each test.
 */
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
        // performScrollTo brings the button into view first, as it may sit below the visible part
        // of the home screen.
        compose.onNodeWithText("Ohne Foto von Hand erfassen").performScrollTo().performClick()
        compose.onNodeWithText(EDITOR_TEXT).assertExists()
        // The bottom bar gives way to the editor.
        compose.onNodeWithText("Einstellungen").assertDoesNotExist()
    }

    @After
    fun emptyDatabase() = clearDatabase()

    @Test
    fun homeShowsTheMonthAndTheLatestReceipt() {
        // ViewModelProvider on the activity returns the view model held for that activity, not a
        // new one, so the save reaches the screens shown.
        val vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        val bread = ReceiptLine(name = "Brot", unitPriceCents = 349, totalCents = 349)
        // The receipt gets no id or date here, so whatever defaults Receipt has are used.
        compose.runOnUiThread { vm.save(Receipt(market = "Bäckerei Korn", lines = listOf(bread)), addMarket = false) }
        vm.awaitIdle()
        // The home screen updates after the save has been stored, so the test polls for the count
        // text for up to 10 seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("1 erfasste Einkäufe").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Besuchte Märkte").assertExists()
        compose.onNodeWithText("Kategorien im Monat").performScrollTo()
        compose.onNodeWithText("Bäckerei Korn").performScrollTo()
        // Once a receipt is stored, the home screen no longer shows the manual-entry button.
        compose.onNodeWithText("Ohne Foto von Hand erfassen").assertDoesNotExist()
    }

    /**
     * EDITOR_TEXT is also used by SharedUiTest to recognise the editor.
     */
    companion object {
        const val RECEIPTS_TEXT = "Belege"
        const val EDITOR_TEXT = "Einkauf speichern"
    }
}
