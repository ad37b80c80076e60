package de.lorsadex.app.domain

import java.util.UUID

// A single position on a receipt. Amounts are integer euro cents (see Receipt).
data class ReceiptLine(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val quantity: Double = 1.0,
    val unitPriceCents: Long = 0,
    val totalCents: Long = 0,
    val kind: LineKind = LineKind.ITEM,
    // What the article consists of: package amount and its unit. isFuel marks
    // filling-station litres.
    val packageAmount: Double? = null,
    val packageUnit: String? = null,
    val isFuel: Boolean = false,
    // Unit price per package unit in thousandths.
    val unitPriceMillis: Long? = null,
    // Category of this position; null = not categorized.
    val categoryId: String? = null,
)
