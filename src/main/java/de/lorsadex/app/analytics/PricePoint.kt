/*
 * Records one price observation for a receipt and market: cent price, optional base and millis
 * prices, quantity, package details and a fuel flag.
 */
package de.lorsadex.app.analytics

data class PricePoint(
    val receiptId: String,
    val market: String,
    val date: String,
    val unitPriceCents: Long,
    val basePriceCents: Double?,
    val baseUnit: String?,
    val quantity: Double,
    val packageAmount: Double?,
    val packageUnit: String?,
    val isFuel: Boolean = false,
    val unitPriceMillis: Long? = null,
    val totalCents: Long = 0
)
