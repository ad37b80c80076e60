/*
 * Reads and writes receipts with their lines. Lines carry no foreign key, so deleting a receipt
 * also deletes its lines in the same transaction.
 */
package de.lorsadex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ReceiptDao {
    /** Newest receipts first. */
    @Transaction
    @Query("SELECT * FROM receipts ORDER BY date DESC, createdAt DESC")
    abstract fun observe(): Flow<List<StoredReceipt>>

    @Transaction
    @Query("SELECT * FROM receipts ORDER BY date DESC, createdAt DESC")
    abstract suspend fun all(): List<StoredReceipt>

    @Query("SELECT EXISTS(SELECT 1 FROM receipts WHERE id = :id)")
    abstract suspend fun exists(id: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(receipt: ReceiptEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertLines(lines: List<ReceiptLineEntity>)

    @Query("DELETE FROM receipt_lines WHERE receiptId = :receiptId")
    abstract suspend fun deleteLines(receiptId: String)

    @Transaction
    open suspend fun delete(id: String) {
        deleteLines(id)
        deleteReceipt(id)
    }

    /** Removes only receipts whose id starts with "demo-", with their lines. */
    @Transaction
    open suspend fun deleteDemo() {
        deleteLinesWithPrefix(DEMO_PREFIX)
        deleteReceiptsWithPrefix(DEMO_PREFIX)
    }

    @Query("DELETE FROM receipts WHERE id = :id")
    protected abstract suspend fun deleteReceipt(id: String)

    // substr compares case-sensitively, unlike LIKE.
    @Query("DELETE FROM receipt_lines WHERE substr(receiptId, 1, length(:prefix)) = :prefix")
    protected abstract suspend fun deleteLinesWithPrefix(prefix: String)

    @Query("DELETE FROM receipts WHERE substr(id, 1, length(:prefix)) = :prefix")
    protected abstract suspend fun deleteReceiptsWithPrefix(prefix: String)

    private companion object {
        const val DEMO_PREFIX = "demo-"
    }
}
