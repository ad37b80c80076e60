/*
 * Holds a category's fields and maps them directly to a domain Category.
 */
package de.lorsadex.app.data

import de.lorsadex.app.domain.Category

data class CategoryEntity(
    val id: String,
    val name: String,
    val parentId: String?
) {
    fun toDomain(): Category = Category(id, name, parentId)
}
