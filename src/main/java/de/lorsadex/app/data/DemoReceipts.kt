/*
 * Example receipts that seedDemo stores and clearDemo removes again: their ids start with "demo-",
 * their dates lie in this month and the months before, and milk and butter are bought in two
 * markets, so the analytics screen has periods, categories and prices to compare.
 */
package de.lorsadex.app.data

import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.time.LocalDate

internal fun demoReceipts(today: LocalDate = LocalDate.now()): List<Receipt> {
    fun line(id: String, name: String, quantity: Double, unitCents: Long, categoryId: String?, kind: LineKind = LineKind.ITEM) =
        ReceiptLine("demo-$id", name, quantity, unitCents, Math.round(quantity * unitCents), kind, categoryId = categoryId)
    return listOf(
        Receipt(
            id = "demo-1", market = "Frischmarkt", date = today.withDayOfMonth(1).toString(),
            lines = listOf(
                line("1-1", "Vollmilch 1 l", 2.0, 119, "food"),
                line("1-2", "Butter 250 g", 1.0, 239, "food"),
                line("1-3", "Spülmittel", 1.0, 145, "cleaning"),
                line("1-4", "Pfand", 1.0, 25, "other", LineKind.DEPOSIT),
            ),
            declaredTotalCents = 647, confirmed = true, netTotalCents = 571, vatTotalCents = 76,
        ),
        Receipt(
            id = "demo-2", market = "Discounter Nord", date = today.minusMonths(1).toString(),
            lines = listOf(
                line("2-1", "Vollmilch 1 l", 1.0, 109, "food"),
                line("2-2", "Butter 250 g", 1.0, 219, "food"),
                line("2-3", "Kugelschreiber", 3.0, 99, "stationery"),
                line("2-4", "Tragetasche", 1.0, 20, "other", LineKind.CHARGE),
            ),
            declaredTotalCents = 645, confirmed = true,
        ),
        Receipt(
            id = "demo-3", market = "Tankstelle am Ring", date = today.minusMonths(2).toString(),
            lines = listOf(
                ReceiptLine(
                    "demo-3-1", "Super E10", 40.0, 179, 7156, packageAmount = 1.0, packageUnit = "l",
                    isFuel = true, unitPriceMillis = 1789, categoryId = "fuel",
                ),
            ),
            declaredTotalCents = 7156, confirmed = true,
        ),
    )
}
