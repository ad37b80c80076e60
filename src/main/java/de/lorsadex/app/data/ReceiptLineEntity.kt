/*
 * Room row for one receipt line, linked to its receipt by receiptId and ordered by position. The
 * defaults on the last three fields match the values that migrated rows hold.
 */
package de.lorsadex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "receipt_lines")
data class ReceiptLineEntity(
    val receiptId: String,
    @PrimaryKey val id: String,
    val position: Int,
    val name: String,
    val quantity: Double,
    val unitPriceCents: Long,
    val totalCents: Long,
    val kind: String,
    val packageAmount: Double?,
    val packageUnit: String?,
    val isFuel: Boolean = false,
    val unitPriceMillis: Long? = null,
    val categoryId: String? = null,
)
