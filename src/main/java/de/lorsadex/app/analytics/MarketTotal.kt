/*
 * The cent total and receipt count of one market in a period.
 */
package de.lorsadex.app.analytics

data class MarketTotal(val market: String, val totalCents: Long, val receiptCount: Int)
