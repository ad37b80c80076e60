/*
 * Orders map entries by the display label of the category each entry key identifies, not by the
 * raw ID.
 */
package de.lorsadex.app.data

import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults

/**
 * Sortiert Map-Einträge, deren Schlüssel Kategorie-IDs sind, nach dem
 * **Anzeigelabel** der jeweiligen Kategorie.
 */
internal class CategoryLabelComparator(
    private val categories: List<Category>,
) : Comparator<Map.Entry<String, Any>> {
    /**
     * Labels are compared with natural String ordering; two IDs resolving to the same label
     * compare as equal.
     */
    override fun compare(a: Map.Entry<String, Any>, b: Map.Entry<String, Any>): Int =
        compareValues(
            CategoryDefaults.label(a.key, categories),
            CategoryDefaults.label(b.key, categories),
        )
}
