/*
 * Bundles receipts, markets, categories and rules for a backup. Its defaults equal what decode
 * returns for backups older than version 4.
 */
package de.lorsadex.app.data

import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.Receipt

data class DataSnapshot(
    val receipts: List<Receipt>,
    val markets: List<String>,
    val categories: List<Category> = CategoryDefaults.all,
    val categoryRules: Map<String, String> = emptyMap()
)
