/*
 * The receipt editor as MainActivity opens it: a receipt entered by hand, and a stored invoice whose
 * table is taken over with a chosen price basis, changed, saved and deleted.
 */
package de.lorsadex.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import de.lorsadex.app.AppViewModel
import de.lorsadex.app.MainActivity
import de.lorsadex.app.awaitIdle
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.stored
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptEditorTest {
    /**
     * Launches MainActivity anew for every test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The view model is read on each use, so it is always the one the activity's screens share.
     */
    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    /**
     * click scrolls the node into view first. press does not, which suits nodes such as dialog
     * buttons that have no scrollable parent.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun press(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Finds the field by its label text and replaces all of its content.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun saveConfirmed() {
        press("Einkauf speichern")
        // Saving first shows the check dialog, which is then confirmed, and awaitIdle waits until
        // the save has run.
        compose.onNodeWithText("Vor dem Speichern prüfen").assertExists()
        press("Trotzdem speichern")
        vm.awaitIdle()
    }

    @Test
    fun manualReceiptIsCheckedConfirmedAndSaved() {
        click("Ohne Foto von Hand erfassen")
        press("Einkauf speichern")
        // Without a market the save is refused with a message, and the draft's id is not in the
        // store.
        compose.onNodeWithText("Bitte einen Markt angeben.").assertExists()
        vm.awaitIdle()
        assertTrue(vm.stored().none { it.id == vm.draft.value!!.id })

        type("Markt", "Hofladen Sonne")
        type("Datum", "01.03.2025")
        click("Position hinzufügen")
        type("Bezeichnung", "Äpfel")
        type("Menge", "2")
        type("Gesamt", "3,98")
        // A category is chosen and then reset to "Nicht zugeordnet", which leaves the line's
        // categoryId null.
        click("Nicht zugeordnet")
        press("Lebensmittel")
        click("Lebensmittel")
        press("Nicht zugeordnet")
        press("Übernehmen")
        assertNull(vm.draft.value!!.lines.single().categoryId)
        type("Bonsumme laut Bon", "3,98")
        // With 3,98 entered, the line total and the declared sum agree.
        compose.onNodeWithText("Positionen und Bonsumme stimmen überein").assertExists()
        saveConfirmed()

        val receipt = vm.stored().single { it.market == "Hofladen Sonne" }
        assertEquals("2025-03-01", receipt.date)
        assertEquals(398L, receipt.declaredTotalCents)
        // The unit price is derived: 398 / 2 = 199.
        assertEquals(listOf(Triple(2.0, 199L, 398L)), receipt.lines.map { Triple(it.quantity, it.unitPriceCents, it.totalCents) })
        press("Belege")
        // Each stored receipt has a list row tagged with its id.
        compose.onNodeWithTag("core.shopping.item.${receipt.id}").assertExists()
        // The database outlives the test, and the start screen offers manual entry only while it is empty.
        runBlocking { vm.repository.delete(receipt.id) }
    }

    @Test
    fun storedInvoiceTakesItsPriceBasisIsChangedSavedAndDeleted() {
        // The invoice has only raw text and no lines, so the editor offers its two table rows as
        // suggestions.
        val invoice = Receipt(
            market = "Großhandel Nord", date = "2025-02-03",
            rawText = "Menge VPE VP Inhalt Bezeichnung Preis Poswert M\n2 1 ST 500 g Kaffee Crema 7,99 15,98 A\n1 1 KT 1 kg Zucker 1,49 1,49 A\nSumme 17,47",
        )
        runBlocking { vm.repository.save(invoice) }
        // The node is looked up whenever it is used, so it can be fetched now and clicked once the
        // list is shown.
        val item = compose.onNodeWithTag("core.shopping.item.${invoice.id}")
        press("Belege")
        item.performClick()
        compose.onNodeWithText("2 Vorschläge").assertExists()
        compose.onNodeWithText("Kaffee Crema").assertExists()
        click("Positionen übernehmen")
        compose.onNodeWithText("Bitte zuerst die Preisbasis wählen.").assertExists()
        click("Nettopreise")
        click("Positionen übernehmen")
        // With net prices and no net or VAT sums entered, the rows do not fit. As gross prices,
        // 15,98 + 1,49 = 17,47 matches the Summe line.
        compose.onNodeWithText("Die Positionen passen nicht zu den Summen. Bitte Bonsumme, Netto und MwSt. vom Beleg eintragen.").assertExists()
        click("Bruttopreise")
        click("Positionen übernehmen")
        compose.onNodeWithText("2 erfasst").assertExists()

        click("Kaffee Crema")
        // Coffee changes from 15,98 to 14,98, and sugar stays at 1,49.
        type("Gesamt", "14,98")
        press("Übernehmen")
        saveConfirmed()
        assertEquals(listOf(1498L, 149L), vm.stored().single { it.id == invoice.id }.lines.map { it.totalCents })

        // The snackbar "Einkauf gespeichert" lies over the row until it goes.
        compose.onNodeWithText("Einkauf gespeichert").assertExists()
        // Ten seconds on the test clock let the snackbar go.
        compose.mainClock.advanceTimeBy(10_000)
        item.performClick()
        // Deleting asks for confirmation with "Löschen".
        compose.onNodeWithContentDescription("Beleg löschen").performClick()
        press("Löschen")
        vm.awaitIdle()
        assertTrue(vm.stored().none { it.id == invoice.id })
        // The row disappears from the list along with the stored receipt.
        item.assertDoesNotExist()
    }

    @Test
    fun typedTextIsParsedIntoLines() {
        click("Ohne Foto von Hand erfassen")
        click("Bontext eingeben")
        // The date line comes after SUMME and is still read.
        compose.onNodeWithText("Text vom Bon").performTextInput("REWE\nMilch 1,29\nBrot 2,49\nSUMME 3,78\nDatum 01.03.2025")
        press("Text auswerten")
        compose.onNodeWithText("2 erfasst").performScrollTo()
        val draft = vm.draft.value!!
        assertEquals(listOf("Milch" to 129L, "Brot" to 249L), draft.lines.map { it.name to it.totalCents })
        assertEquals(378L to "2025-03-01", draft.declaredTotalCents to draft.date)
    }
}
