/*
 * Checks Analytics on fixed data: calendar ranges built around one fixed day, summaries that keep
 * only receipts inside a range and merge markets written differently, category totals rolled up a
 * tree, and per-product prices compared by market. Of the five receipts, three fall in August
 * 2024. One is dated 31 July and one has the non-date "gestern", so neither of those two may count
 * in August.
 */
package de.lorsadex.app.analytics

import de.lorsadex.app.domain.Categorization
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class AnalyticsTest {
    /**
     * 14 August 2024 is a Wednesday, so its week runs from Monday the 12th to Sunday the 18th.
     */
    private val today = LocalDate.of(2024, 8, 14)
    private val august = Analytics.range(Period.MONTH, today)

    /**
     * The unit price comes from integer division, so 238 cents for a quantity of 2 gives 119.
     */
    private fun milk(name: String, quantity: Double, total: Long, amount: Double) = ReceiptLine(
        name = name, quantity = quantity, unitPriceCents = total / quantity.toLong(), totalCents = total,
        packageAmount = amount, packageUnit = "l", categoryId = "food",
    )

    private val receipts = listOf(
        Receipt(id = "r1", market = "REWE", date = "2024-08-02", lines = listOf(
            milk("Milch 1l", 2.0, 238, 1.0),
            ReceiptLine(name = "Gas Abschlag", unitPriceCents = 500, totalCents = 500, categoryId = "gas"),
        )),
        Receipt(id = "r2", market = "rewe ", date = "2024-08-10", lines = listOf(milk("MILCH 1,5 l", 1.0, 189, 1.5))),
        Receipt(id = "r3", market = "Lidl", date = "2024-08-05", netTotalCents = 1600, vatTotalCents = 308, lines = listOf(
            milk("Milch 1l", 1.0, 109, 1.0),
            ReceiptLine(name = "Diesel", quantity = 10.0, unitPriceCents = 180, totalCents = 1799, isFuel = true, unitPriceMillis = 1799),
        )),
        Receipt(id = "old", market = "Lidl", date = "2024-07-31", lines = listOf(milk("Milch", 1.0, 99, 1.0))),
        Receipt(id = "bad", market = "Lidl", date = "gestern", lines = listOf(milk("Milch", 1.0, 99, 1.0))),
    )

    @Test
    fun rangesFollowTheCalendar() {
        assertEquals(DateRange(LocalDate.of(2024, 8, 1), LocalDate.of(2024, 8, 31), "August 2024"), august)
        assertEquals(LocalDate.of(2024, 8, 12) to LocalDate.of(2024, 8, 18), Analytics.range(Period.WEEK, today).let { it.start to it.endInclusive })
        assertEquals(DateRange(LocalDate.of(2024, 7, 1), LocalDate.of(2024, 9, 30), "3. Quartal 2024"), Analytics.range(Period.QUARTER, today))
        assertEquals(DateRange(LocalDate.of(2024, 7, 1), LocalDate.of(2024, 12, 31), "2. Halbjahr 2024"), Analytics.range(Period.HALF_YEAR, today))
        assertEquals(DateRange(LocalDate.of(2023, 1, 1), LocalDate.of(2023, 12, 31), "2023"), Analytics.range(Period.PREVIOUS_YEAR, today))
        val custom = Analytics.range(Period.CUSTOM, today, LocalDate.of(2024, 8, 9), LocalDate.of(2024, 8, 3))
        // The custom bounds are given end first, and the range swaps them to 3 to 9 August.
        assertEquals(LocalDate.of(2024, 8, 3) to LocalDate.of(2024, 8, 9), custom.start to custom.endInclusive)
    }

    @Test
    fun summaryCountsOnlyThePeriodAndMergesMarkets() {
        val summary = Analytics.summarize(receipts, august)
        // Receipts are ordered newest date first: 10, 5, then 2 August.
        assertEquals(listOf("r2", "r3", "r1"), summary.receipts.map { it.id })
        // 738 (r1) + 189 (r2) + 1908 (r3) = 2835, while "old" and "bad" drop out.
        assertEquals(2835L, summary.grandTotalCents)
        assertEquals(3, summary.receiptCount)
        // "REWE" and "rewe " merge into one market with 738 + 189 = 927 over two receipts, listed
        // after Lidl's larger 1908.
        assertEquals(listOf(MarketTotal("Lidl", 1908, 1), MarketTotal("rewe", 927, 2)), summary.byMarket)
        assertEquals(listOf("2024-08-02", "2024-08-05", "2024-08-10"), summary.perDay.map { it.date })
        assertEquals(5.0, summary.itemUnitCount, 0.0)
        // Diesel's 10 litres count as fuel, not among the 5 item units.
        assertEquals(10.0, summary.fuelLiters, 0.0)
        assertEquals(TaxTotals(1600, 308, 1, 1, 3), Analytics.taxTotals(receipts, august))
        // In July only "old" counts, and it has no net or VAT figures.
        assertEquals(TaxTotals(null, null, 0, 0, 1), Analytics.taxTotals(receipts, Analytics.range(Period.MONTH, LocalDate.of(2024, 7, 1))))
    }

    @Test
    fun categoryTotalsRollUpTheTree() {
        // As the app shows them: lines without a category are categorized first (the fuel flag gives "fuel").
        val totals = Analytics.categoryTotals(receipts.map { Categorization.apply(it) }, august)
        // food is 238 + 189 + 109 = 536, and the 500-cent gas line lands under "house".
        assertEquals(listOf("fuel" to 1799L, "food" to 536L, "house" to 500L), totals.map { it.categoryId to it.totalCents })
        val house = totals.last()
        // house holds no amount of its own, and gas sits two levels below it.
        assertEquals(0L, house.directTotalCents)
        assertEquals("gas", house.children.single().children.single().categoryId)
        // The share is measured against the period's grand total: 1799 / 2835.
        assertEquals(1799.0 / 2835.0, totals.first().share!!, 1e-9)
    }

    @Test
    fun productsCompareLatestPricePerMarket() {
        val products = Analytics.products(Analytics.summarize(receipts, august).receipts)
        // "Milch 1l" and "MILCH 1,5 l" become one product named "MILCH".
        assertEquals(listOf("Diesel", "Gas Abschlag", "MILCH"), products.map { it.name })
        // 179.9 cents per litre fits both 1799 cents over 10 litres and a price of 1799
        // thousandths of a euro per litre.
        assertEquals(179.9, products[0].points.single().basePriceCents!!, 1e-9)
        val milk = products.last()
        assertEquals(listOf("r2", "r3", "r1"), milk.points.map { it.receiptId })
        val latest = Analytics.latestPricesByMarket(milk)
        // Prices are per litre. Lidl's latest is 109 for 1 l, and rewe's latest, r2, is 189 for
        // 1.5 l, which gives 126. The market is shown as written on that receipt.
        assertEquals(listOf("Lidl" to 109.0, "rewe " to 126.0), latest.map { it.market to it.basePriceCents })
    }
}
