/*
 * Provides the default category tree and builds display labels that show a category's full
 * ancestor path.
 */
package de.lorsadex.app.domain

object CategoryDefaults {
    /**
     * The parent links form the chain house › energy › heating_oil/gas/electricity. Only energy
     * and its three children have parents.
     */
    val all = listOf(
        Category("food", "Lebensmittel"),
        Category("cleaning", "Waschen und Reinigen"),
        Category("stationery", "Schreibwaren"),
        Category("fuel", "Treibstoff"),
        Category("house", "Haus"),
        Category("energy", "Energie", "house"),
        Category("heating_oil", "Heizöl", "energy"),
        Category("gas", "Gas", "energy"),
        Category("electricity", "Strom", "energy"),
        Category("other", "Sonstiges")
    )

    fun label(id: String?, categories: List<Category> = all): String {
        val byId = categories.associateBy { it.id }
        // A null or unknown id falls back to the name of "other", or to the literal "Sonstiges" if
        // there is no "other".
        val first = byId[id] ?: return byId["other"]?.name ?: "Sonstiges"
        val path = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        var current: Category? = first
        // Walks upward through parentId. The seen set stops the walk on a cycle, and a missing
        // parent ends it.
        while (current != null && seen.add(current.id)) {
            path.add(if (current.name.isBlank()) current.id else current.name)
            current = current.parentId?.let(byId::get)
        }
        // The path is reversed so the root comes first; for example "gas" gives "Haus › Energie ›
        // Gas".
        return path.asReversed().joinToString(" › ")
    }
}
