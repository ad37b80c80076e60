/*
 * Decides whether a receipt matches a free-text query by case-insensitive substring search. It
 * searches the market, the stored date and German renderings of that date, and each line's name
 * and category label. Fuel lines also match fixed keywords. A blank query matches every receipt.
 */
package de.lorsadex.app.domain

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object ReceiptSearch {
    private val dateFormats = listOf(
        DateTimeFormatter.ofPattern("dd.MM.uuuu"),
        DateTimeFormatter.ofPattern("d.M.uuuu"),
        DateTimeFormatter.ofPattern("dd.MM.uu"),
        DateTimeFormatter.ofPattern("dd. MMM uuuu", Locale.GERMAN),
    )

    // The stored ISO date is matched along with common German spellings of it.
    fun matches(receipt: Receipt, query: String, categories: List<Category> = CategoryDefaults.all): Boolean {
        val q = query.trim()
        if (q.isEmpty()) return true
        // An unparseable date yields no renderings, so only the stored string is searched. Day 5
        // of month 3 yields "05.03", "5.3" and two-digit-year forms, among others.
        val displayDates = runCatching {
            val date = LocalDate.parse(receipt.date)
            dateFormats.map(date::format)
        }.getOrDefault(emptyList())
        val metadata = listOf(receipt.market, receipt.date) + displayDates
        // Each line is searched by its name and its own category label.
        return metadata.any { it.contains(q, ignoreCase = true) } ||
            receipt.lines.any {
                it.name.contains(q, ignoreCase = true) ||
                    CategoryDefaults.label(it.categoryId, categories).contains(q, ignoreCase = true) ||
                    (it.isFuel && "Kraftstoff Tanken Liter".contains(q, ignoreCase = true))
            }
    }
}
