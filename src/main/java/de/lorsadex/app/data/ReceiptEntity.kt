/*
 * Room row for one receipt, keyed by a string id, with amounts as whole cents. The two tax totals
 * default to null, to match the columns MIGRATION_2_3 adds without values.
 */
package de.lorsadex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "receipts")
data class ReceiptEntity(
    @PrimaryKey val id: String,
    val market: String,
    val date: String,
    val declaredTotalCents: Long?,
    val imagePath: String?,
    val rawText: String,
    val createdAt: Long,
    val confirmed: Boolean,
    /** Summe der Nettobeträge; null bei älteren Belegen ohne Steueraufschlüsselung. */
    val netTotalCents: Long? = null,
    /** Summe der Steuerbeträge; null bei älteren Belegen ohne Steueraufschlüsselung. */
    val vatTotalCents: Long? = null,
)
