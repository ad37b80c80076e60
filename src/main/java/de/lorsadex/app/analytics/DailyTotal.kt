/*
 * The cent total of one day (ISO date) that has receipts.
 */
package de.lorsadex.app.analytics

data class DailyTotal(val date: String, val totalCents: Long)
