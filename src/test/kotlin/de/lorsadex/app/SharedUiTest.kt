/*
 * Through MainActivity: the receipt list behind "Alle ansehen" with the demo data (search, market
 * filter, empty state, opening a receipt), and the appearance chosen in the settings.
 */
package de.lorsadex.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import de.lorsadex.app.ui.appearance
import de.lorsadex.app.ui.pine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test gets a new MainActivity. openReceiptsWithDemoData loads the demo receipts through the
 * activity's view model, waits for the snackbar to appear and disappear, then opens the receipt
 * list. Receipts are found there by the test tag built from their id. tearDown empties the
 * database and clears the appearance held in memory, so the next test starts with the default
 * appearance.
 */
@RunWith(RobolectricTestRunner::class)
class SharedUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every use asks the current activity, including the one created by recreate().
     */
    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    /**
     * True when at least one node carries the text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun item(id: String) = compose.onNodeWithTag("core.shopping.item.$id")

    private fun openReceiptsWithDemoData() {
        compose.runOnUiThread { vm.demo() }
        vm.awaitIdle()
        // The snackbar covers the bottom of the screen until it goes.
        compose.waitUntil(10_000) { shown("Beispieldaten sind bereit") }
        compose.waitUntil(10_000) { !shown("Beispieldaten sind bereit") }
        compose.onNodeWithText("Alle ansehen").performScrollTo().performClick()
        // Confirms that the list is open and shows demo data.
        item("demo-1").assertExists()
    }

    @After
    fun tearDown() {
        clearDatabase()
        appearance.value = null
    }

    @Test
    fun searchNarrowsTheList() {
        openReceiptsWithDemoData()
        // The list's only node with a set-text action is taken as the search field. Of the
        // receipts checked, "Kugelschreiber" keeps demo-2 and removes demo-1.
        compose.onNode(hasSetTextAction()).performTextInput("Kugelschreiber")
        item("demo-2").assertExists()
        item("demo-1").assertDoesNotExist()
    }

    @Test
    fun marketFilterNarrowsTheList() {
        openReceiptsWithDemoData()
        // The market name can appear on more than one node, so the first match is used.
        compose.onAllNodesWithText("Tankstelle am Ring").onFirst().performScrollTo().performClick()
        item("demo-3").assertExists()
        item("demo-1").assertDoesNotExist()
    }

    @Test
    fun searchWithoutMatchShowsTheEmptyState() {
        openReceiptsWithDemoData()
        compose.onNode(hasSetTextAction()).performTextInput("Zahnbürste")
        compose.onNodeWithText("Nichts gefunden").assertExists()
    }

    @Test
    fun tappingAReceiptOpensItInTheEditor() {
        openReceiptsWithDemoData()
        item("demo-1").performClick()
        compose.onNodeWithText(MainActivityTest.EDITOR_TEXT).assertExists()
        // The editor's draft is the tapped receipt itself, matched by its id.
        assertEquals("demo-1", vm.draft.value?.id)
    }

    @Test
    fun chosenAppearanceRecoloursTheAppAndIsKeptOnTheNextStart() {
        val meer = Color(0xFF0D4F73)
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithText("Erscheinungsbild: Standard").performClick()
        compose.onNodeWithText("Meer").performClick()
        // pine changes as soon as the appearance is chosen.
        assertEquals(meer, pine)
        // A new start begins without the chosen appearance in memory.
        appearance.value = null
        // With the in-memory choice cleared, the label and colour after recreate must come from
        // what the app restores when it starts.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Erscheinungsbild: Meer").assertExists()
        assertEquals(meer, pine)
    }
}
