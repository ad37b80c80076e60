/*
 * Builds the German review notes shown for a receipt by running checks in a fixed order. The
 * net/VAT consistency check always runs. A blank raw text ends the review after it. Payment-only
 * slips return early with their own note. Otherwise the shopping part of the text goes to
 * InvoiceParser for its review message and date, with ReceiptDates as the date fallback, and then
 * the total and line-name checks run.
 */
package de.lorsadex.app.domain

object ReceiptReview {
    /**
     * Finds a price with euro sign or EUR followed by x or × and a digit, as in "1,99 € x 3", left
     * inside a line name.
     */
    private val unresolvedPriceQuantity = Regex(
        """(?i)\d+[,.]\s*\d{2}\s*(?:€|EUR)\s*[x×]\s*\d""",
    )

    fun notes(receipt: Receipt): List<String> {
        val notes = mutableListOf<String>()
        val net = receipt.netTotalCents
        val vat = receipt.vatTotalCents
        // Net and VAT must either both be present or both be absent; when both
        // are present they must add up to the gross amounts.
        if ((net == null) != (vat == null)) {
            notes += "Netto und Mehrwertsteuer sind nur teilweise eingetragen. Bitte beide Beträge am Original prüfen und ergänzen."
        } else if (net != null && vat != null) {
            // Sum is null when either value is negative or the addition would overflow Long. For
            // example, 1000 + 190 gives 1190, which must equal any declared total and, when lines
            // exist, the lines' total.
            val sum = if (net >= 0 && vat >= 0 && net <= Long.MAX_VALUE - vat) net + vat else null
            if (
                sum == null ||
                receipt.declaredTotalCents.let { it != null && it != sum } ||
                (receipt.lines.isNotEmpty() && receipt.totalCents != sum)
            ) {
                notes += "Netto und Mehrwertsteuer stimmen nicht mit der Bruttosumme oder den Positionsbeträgen überein. Bitte die Beträge am Original prüfen."
            }
        }
        if (receipt.rawText.isBlank()) return notes
        if (ReceiptDocuments.isPaymentOnly(receipt.rawText)) {
            // The payment-slip note is appended and all later checks are skipped.
            return notes + ReceiptDocuments.PAYMENT_ONLY_NOTE
        }
        val shoppingText = ReceiptDocuments.shoppingText(receipt.rawText)

        // The parser sees the receipt with its raw text narrowed to the shopping part.
        val reviewMessage = InvoiceParser.reviewMessage(receipt.copy(rawText = shoppingText))
        reviewMessage?.let { notes += it }
        val detectedDate = InvoiceParser.dateResult(shoppingText) ?: ReceiptDates.find(shoppingText)
        when {
            detectedDate.ambiguous ->
                notes += "Das Kauf- oder Rechnungsdatum ist im Bontext nicht eindeutig. Bitte das vorgeschlagene Datum am Original prüfen und bei Bedarf ändern."
            detectedDate.date == null ->
                notes += "Im Bontext wurde kein gültiges Datum erkannt. Das vorgeschlagene Datum bitte am Original prüfen und bei Bedarf ändern."
        }
        // A missing total is reported only when the parser gave no message of its own.
        if (receipt.declaredTotalCents == null && reviewMessage == null) {
            notes += "Keine vollständige Bonsumme erkannt. Prüfe, ob das Foto den ganzen Beleg zeigt, und ergänze die gedruckte Summe."
        }
        if (receipt.lines.any { unresolvedPriceQuantity.containsMatchIn(it.name) }) {
            notes += "Einzelpreis und Menge konnten bei mindestens einer Position nicht mit dem Positionsbetrag abgeglichen werden. Bitte diese Position korrigieren."
        }
        return notes
    }
}
