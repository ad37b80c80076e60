/*
 * Compares a candidate against stored receipts after reducing market names to a normalized form
 * and choosing one total per receipt.
 */
package de.lorsadex.app.domain

import java.text.Normalizer
import java.util.Locale

/**
 * Heuristische Prüfungen für erfasste Belege.
 *
 * Als mögliche Doppeleinträge gelten Belege mit gleichem normalisiertem
 * Markt, gleichem Datum und gleichem Gesamtbetrag.
 */
object ReceiptChecks {

    fun possibleDuplicates(candidate: Receipt, existing: List<Receipt>): List<Receipt> {
        val market = normalizedMarket(candidate.market)
        // Without a market, a date or lines there is too little to compare, so no duplicates are
        // reported.
        if (market.isBlank() || candidate.date.isBlank() || candidate.lines.isEmpty()) return emptyList()

        // A declared total wins over the line sum on both sides; e.g. a candidate declaring 1299
        // matches a receipt that declares nothing but whose lines sum to 1299.
        val total = candidate.declaredTotalCents ?: candidate.totalCents
        // The id check keeps the candidate from matching itself when it is already stored.
        return existing.filter { other ->
            other.id != candidate.id &&
                other.lines.isNotEmpty() &&
                normalizedMarket(other.market) == market &&
                other.date == candidate.date &&
                (other.declaredTotalCents ?: other.totalCents) == total
        }
    }

    /**
     * Runs of characters that are neither letters nor digits become one space, so "Bäcker-Eck" and
     * "bäcker  eck" compare equal.
     */
    private fun normalizedMarket(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC)
            .lowercase(Locale.GERMAN)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
}
