/*
 * Holds invoice lines with their tax codes, and sums the line totals on every read.
 */
package de.lorsadex.app.domain

data class InvoiceTablePreview(
    val lines: List<ReceiptLine>,
    val taxCodes: List<String?>,
    val priceBasis: InvoicePriceBasis = InvoicePriceBasis.UNKNOWN
) {
    val totalCents: Long
        get() = lines.sumOf { it.totalCents }
}
