/*
 * A receipt row together with its line rows, as Room loads them through the receiptId relation;
 * toDomain orders the lines by position, the list index they were saved at.
 */
package de.lorsadex.app.data

import androidx.room.Embedded
import androidx.room.Relation
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine

data class StoredReceipt(
    @Embedded val receipt: ReceiptEntity,
    @Relation(parentColumn = "id", entityColumn = "receiptId")
    val lines: List<ReceiptLineEntity>,
) {
    fun toDomain(): Receipt = Receipt(
        id = receipt.id,
        market = receipt.market,
        date = receipt.date,
        lines = lines.sortedBy(ReceiptLineEntity::position).map { line ->
            ReceiptLine(
                id = line.id,
                name = line.name,
                quantity = line.quantity,
                unitPriceCents = line.unitPriceCents,
                totalCents = line.totalCents,
                kind = LineKind.valueOf(line.kind),
                packageAmount = line.packageAmount,
                packageUnit = line.packageUnit,
                isFuel = line.isFuel,
                unitPriceMillis = line.unitPriceMillis,
                categoryId = line.categoryId,
            )
        },
        declaredTotalCents = receipt.declaredTotalCents,
        imagePath = receipt.imagePath,
        rawText = receipt.rawText,
        createdAt = receipt.createdAt,
        confirmed = receipt.confirmed,
        netTotalCents = receipt.netTotalCents,
        vatTotalCents = receipt.vatTotalCents,
    )
}
