/*
 * Room row for one learned rule: a normalized item key (Categorization.key) and the category its
 * lines were last assigned to. Table and columns match what MIGRATION_2_3 creates.
 */
package de.lorsadex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "category_rules")
data class CategoryRuleEntity(
    @PrimaryKey val key: String,
    val categoryId: String,
)
