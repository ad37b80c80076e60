/*
 * Checks the rule helpers on hand-built receipts: how Categorization picks each line's category,
 * which queries ReceiptSearch matches, when ReceiptChecks reports a stored receipt as a possible
 * duplicate, and which notes ReceiptReview writes.
 */
package de.lorsadex.app.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiptRulesTest {
    /**
     * Unit price and total are always equal here.
     */
    private fun line(name: String, cents: Long = 100, categoryId: String? = null, isFuel: Boolean = false) =
        ReceiptLine(name = name, unitPriceCents = cents, totalCents = cents, categoryId = categoryId, isFuel = isFuel)

    @Test
    fun categorizationUsesRulesFuelKeywordsThenOther() {
        val receipt = Receipt(
            lines = listOf(
                line("Bäcker-Brot"), line("Super E10", isFuel = true), line("Spülmittel"),
                line("Vollkorn Spezial"), line("Kerze", categoryId = "house"), line("Unbekannt"),
            ),
        )
        val result = Categorization.apply(receipt, rules = mapOf("VOLLKORN spezial" to "food", "Kerze" to "cleaning"))
        // Bäcker-Brot and Spülmittel get food and cleaning without a rule, the fuel flag gives
        // fuel, and the rule matches despite differing case. The stored "house" is kept against
        // the "Kerze" rule, and "other" is used when nothing fits.
        assertEquals(
            listOf("food", "fuel", "cleaning", "food", "house", "other"),
            result.lines.map { it.categoryId },
        )
        // Without preserveExisting, the rule wins over the stored category.
        assertEquals("cleaning", Categorization.apply(receipt, mapOf("Kerze" to "cleaning"), preserveExisting = false).lines[4].categoryId)
        // The key lowercases, drops the umlaut's dots and turns hyphen and comma into spaces.
        assertEquals("wasche mittel 1 5l", Categorization.key("Wäsche-Mittel 1,5L"))
    }

    @Test
    fun searchFindsMarketDatesNamesCategoriesAndFuel() {
        val receipt = Receipt(
            market = "REWE City", date = "2024-03-05",
            lines = listOf(line("Milch", categoryId = "food"), line("Diesel", isFuel = true)),
        )
        // The empty query matches, the date matches in three written forms, the food line matches
        // by its label "lebensmittel" and the fuel line by "tanken".
        listOf("", "rewe", "05.03.2024", "5.3.2024", "05.03.24", "milch", "lebensmittel", "tanken")
            .forEach { assertTrue(it, ReceiptSearch.matches(receipt, it)) }
        assertFalse(ReceiptSearch.matches(receipt, "Aldi"))
    }

    @Test
    fun duplicatesNeedSameMarketDateAndTotal() {
        val stored = Receipt(id = "a", market = "Bäcker-Eck", date = "2024-03-05", lines = listOf(line("Brot", 1299)))
        val candidate = Receipt(id = "b", market = "bäcker  eck", date = "2024-03-05", lines = listOf(line("X", 1)), declaredTotalCents = 1299)
        // Market names match across hyphen, case and double spaces, the candidate's declared 1299
        // meets the stored line total, and the candidate itself is left out of the result.
        assertEquals(listOf(stored), ReceiptChecks.possibleDuplicates(candidate, listOf(stored, candidate)))
        assertTrue(ReceiptChecks.possibleDuplicates(candidate.copy(date = "2024-03-06"), listOf(stored)).isEmpty())
        assertTrue(ReceiptChecks.possibleDuplicates(candidate.copy(declaredTotalCents = 1300), listOf(stored)).isEmpty())
        // Without lines the candidate is not matched here, despite its declared total.
        assertTrue(ReceiptChecks.possibleDuplicates(candidate.copy(lines = emptyList()), listOf(stored)).isEmpty())
    }

    @Test
    fun reviewNotesFlagTaxDateTotalAndPriceProblems() {
        val consistent = Receipt(lines = listOf(line("Brot", 1190)), declaredTotalCents = 1190, netTotalCents = 1000, vatTotalCents = 190)
        // 1000 + 190 = 1190 gives no note, while a missing or a wrong VAT figure gives one note
        // each.
        assertEquals(emptyList<String>(), ReceiptReview.notes(consistent))
        assertTrue(ReceiptReview.notes(consistent.copy(vatTotalCents = null)).single().startsWith("Netto und Mehrwertsteuer sind nur teilweise"))
        assertTrue(ReceiptReview.notes(consistent.copy(vatTotalCents = 200)).single().startsWith("Netto und Mehrwertsteuer stimmen nicht"))

        val notes = ReceiptReview.notes(
            Receipt(rawText = "Laden\nKäse 1,99 € x 3 5,97", lines = listOf(line("Käse 1,99 € x 3", 597))),
        )
        // The notes cover three problems: no date in the text, no declared total, and a line
        // priced 597 whose name shows 1,99 € x 3.
        assertEquals(3, notes.size)
        assertTrue(notes[0].startsWith("Im Bontext wurde kein gültiges Datum"))
        assertTrue(notes[1].startsWith("Keine vollständige Bonsumme"))
        assertTrue(notes[2].startsWith("Einzelpreis und Menge"))

        val slip = "Terminalbeleg\nKartenzahlung\nBetrag EUR 5,97"
        // Text that is only a card payment slip gets the single payment-only note.
        assertEquals(listOf(ReceiptDocuments.PAYMENT_ONLY_NOTE), ReceiptReview.notes(Receipt(rawText = slip)))
    }
}
