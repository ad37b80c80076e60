/*
 * Holds a category's fields and maps them directly to a domain Category.
 */
package de.lorsadex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import de.lorsadex.app.domain.Category

@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: String,
    val name: String,
    val parentId: String?
) {
    fun toDomain(): Category = Category(id, name, parentId)
}
