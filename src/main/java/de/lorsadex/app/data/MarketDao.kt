/*
 * Reads the known market names and adds new ones; a key that exists already keeps its first
 * spelling.
 */
package de.lorsadex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MarketDao {
    @Query("SELECT name FROM markets ORDER BY name COLLATE NOCASE")
    fun observe(): Flow<List<String>>

    @Query("SELECT name FROM markets ORDER BY name COLLATE NOCASE")
    suspend fun all(): List<String>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(market: MarketEntity)
}
