/*
 * Recorded net and VAT sums of a period; a null sum means no receipt recorded it, and the counts
 * tell how many receipts did out of all.
 */
package de.lorsadex.app.analytics

data class TaxTotals(
    val netCents: Long?,
    val vatCents: Long?,
    val netReceiptCount: Int,
    val vatReceiptCount: Int,
    val totalReceiptCount: Int,
)
