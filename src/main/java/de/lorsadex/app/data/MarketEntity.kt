/*
 * Room row for one known market: the key is the lowercased normalized name, so spellings that
 * differ only in case or whitespace share one row.
 */
package de.lorsadex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "markets")
data class MarketEntity(
    @PrimaryKey val key: String,
    val name: String,
)
