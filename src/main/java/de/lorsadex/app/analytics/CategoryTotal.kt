/*
 * Holds per-category cent totals, an optional share and nested child totals.
 */
package de.lorsadex.app.analytics

data class CategoryTotal(
    val categoryId: String,
    val name: String,
    val totalCents: Long,
    val directTotalCents: Long,
    val share: Double?,
    val children: List<CategoryTotal> = emptyList()
)
