/*
 * One product bought across receipts: its grouping key, shown name, bought quantity, receipt count
 * and its price points, newest first.
 */
package de.lorsadex.app.analytics

data class ProductComparison(
    val key: String,
    val name: String,
    val totalQuantity: Double,
    val receiptCount: Int,
    val points: List<PricePoint>,
    val fuel: Boolean,
)
