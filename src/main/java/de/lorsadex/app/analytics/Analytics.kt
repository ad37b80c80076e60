/*
 * Turns a list of receipts into period figures and product price comparisons. range resolves a
 * Period to an inclusive DateRange with a German label. summarize, taxTotals and categoryTotals
 * all filter through selectedReceipts, so they agree on which receipts count. categoryTotals rolls
 * line totals up a parent tree, and products groups item lines by normalized name to derive
 * per-kilogram or per-litre prices. latestPricesByMarket relies on the newest-first point order
 * that products produces. Receipts whose date string does not parse are left out everywhere.
 */
package de.lorsadex.app.analytics

import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.text.Normalizer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Pure date-range, aggregation and product-comparison logic.
 *
 * All functions are side-effect free.
 */
object Analytics {
    private val german = Locale.GERMANY
    private val dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(german)
    /**
     * Case-insensitive size token such as "1,5l", "500 g" or "6 x 0,33 l"; the lookarounds stop it
     * from matching digits or units inside longer words, so in "Milch 3,5% 1l" only "1l" matches.
     */
    private val packageSize = Regex(
        """(?i)(?<![\p{L}\p{N}])(?:\d+\s*[x×]\s*)?\d+(?:[.,]\d+)?\s*(?:kilogramm|milligramm|milliliter|zentiliter|deziliter|gramm|liter|kg|mg|ml|cl|dl|g|l)(?![\p{L}\p{N}])"""
    )

    /** Resolve [period] to an inclusive date range. Deterministic given [today]. */
    fun range(
        period: Period,
        today: LocalDate = LocalDate.now(),
        customStart: LocalDate? = null,
        customEnd: LocalDate? = null,
    ): DateRange = when (period) {
        Period.DAY -> DateRange(today, today, today.format(dateFormat))
        Period.WEEK -> {
            // previousOrSame keeps a Monday as its own week start, so weeks run Monday to Sunday.
            val start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            labeledRange(start, start.plusDays(6))
        }
        Period.MONTH -> {
            val start = today.withDayOfMonth(1)
            val end = today.with(TemporalAdjusters.lastDayOfMonth())
            DateRange(
                start,
                end,
                today.format(DateTimeFormatter.ofPattern("LLLL yyyy", german)),
            )
        }
        Period.QUARTER -> {
            // Zero-based quarter index: month 8 gives 7 / 3 = 2, a start in month 7 and the label
            // "3. Quartal".
            val quarter = (today.monthValue - 1) / 3
            val start = LocalDate.of(today.year, quarter * 3 + 1, 1)
            // Adding three months and stepping back one day lands on the quarter's last day
            // whatever the month lengths.
            DateRange(start, start.plusMonths(3).minusDays(1), "${quarter + 1}. Quartal ${today.year}")
        }
        Period.HALF_YEAR -> {
            val half = if (today.monthValue <= 6) 1 else 2
            val start = LocalDate.of(today.year, if (half == 1) 1 else 7, 1)
            DateRange(start, start.plusMonths(6).minusDays(1), "$half. Halbjahr ${today.year}")
        }
        Period.YEAR -> calendarYear(today.year)
        Period.PREVIOUS_YEAR -> calendarYear(today.year - 1)
        // MIN and MAX bound every date that parses, so no receipt is excluded by date.
        Period.ALL -> DateRange(LocalDate.MIN, LocalDate.MAX, "Gesamter Zeitraum")
        Period.CUSTOM -> {
            // Missing bounds default to month start and today; minOf/maxOf put swapped bounds back
            // in order.
            val start = customStart ?: today.withDayOfMonth(1)
            val end = customEnd ?: today
            labeledRange(minOf(start, end), maxOf(start, end))
        }
    }

    /**
     * Compute all aggregates for [range] over [receipts]. [receipts] should be the
     * full set; the range is applied here. Only valid ISO-date receipts whose
     * date falls inside the range are included.
     */
    fun summarize(receipts: List<Receipt>, range: DateRange): Summary {
        // receipt.date is an ISO string, so for four-digit years string order matches date order;
        // newest receipts come first.
        val filtered = selectedReceipts(receipts, range).sortedByDescending { it.date }

        // Markets are merged ignoring case and surrounding spaces; the shown name comes from the
        // group's first, i.e. newest, receipt, and a blank name becomes "Unbekannter Markt".
        val byMarket = filtered.groupBy { marketKey(it.market) }
            .map { (_, marketReceipts) ->
                MarketTotal(
                    market = marketReceipts.first().market.trim().ifBlank { "Unbekannter Markt" },
                    totalCents = marketReceipts.sumOf { it.totalCents },
                    receiptCount = marketReceipts.size,
                )
            }
            .sortedWith(compareByDescending<MarketTotal> { it.totalCents }.thenBy { it.market })

        // Only days that have receipts appear, in ascending date order.
        val perDay = filtered.groupBy { it.date }
            .toSortedMap()
            .map { (date, day) -> DailyTotal(date, day.sumOf { it.totalCents }) }

        // Totals use receipt totals, not line sums; unit and litre counts take only ITEM lines,
        // split by the fuel flag.
        return Summary(
            range = range,
            receipts = filtered,
            grandTotalCents = filtered.sumOf { it.totalCents },
            receiptCount = filtered.size,
            itemUnitCount = filtered.sumOf { receipt ->
                receipt.lines
                    .filter { it.kind == LineKind.ITEM && !it.isFuel }
                    .sumOf { positiveQuantity(it.quantity) }
            },
            fuelLiters = filtered.sumOf { receipt ->
                receipt.lines
                    .filter { it.kind == LineKind.ITEM && it.isFuel }
                    .sumOf { positiveQuantity(it.quantity) }
            },
            taxes = recordedTaxes(filtered),
            byMarket = byMarket,
            perDay = perDay,
        )
    }

    /** Recorded taxes for the same date interval as [summarize]. */
    fun taxTotals(receipts: List<Receipt>, range: DateRange): TaxTotals =
        recordedTaxes(selectedReceipts(receipts, range))

    /**
     * Section totals over the same date interval as [summarize].
     *
     * Lines with a known category id keep it. Lines without one, or with an
     * unknown id, go to "other" when that category exists, otherwise to a
     * generated unassigned bucket. Each category total includes its children's
     * totals; results are sorted by total descending, then by name.
     */
    fun categoryTotals(
        receipts: List<Receipt>,
        range: DateRange,
        categories: List<Category> = CategoryDefaults.all,
    ): List<CategoryTotal> {
        val filtered = selectedReceipts(receipts, range)
        // Blank ids are dropped and, for duplicate ids, the first category in the list wins.
        val categoriesById = categories.filter { it.id.isNotBlank() }.distinctBy { it.id }.associateBy { it.id }
        // A generated sentinel that is not used by any known category id.
        val fallbackId = generateSequence("__uncategorized__") { "_$it" }.first { it !in categoriesById }
        // When an "other" category exists, unmatched lines join it and the generated id gets no
        // total.
        val fallback = if ("other" in categoriesById) "other" else fallbackId
        // Lines of every kind count here, and a null or unknown categoryId falls to the fallback
        // key.
        val lineTotals = filtered.flatMap { receipt -> receipt.lines }
            .groupBy { if (it.categoryId in categoriesById) it.categoryId!! else fallback }
            .mapValues { (_, value) -> value.sumOf { it.totalCents } }
        // Receipts without lines yield an empty list even when they have totals.
        if (lineTotals.isEmpty()) return emptyList()
        // Shares divide by receipt totals, so they need not sum to 1 when line sums differ from
        // receipt totals.
        val grand = filtered.sumOf { it.totalCents }

        // A category whose parent chain loops or whose parent is unknown is treated as a root.
        val parentOf = categoriesById.mapValues { (id, item) ->
            val seen = mutableSetOf(id)
            var parent = item.parentId
            var broken = false
            while (parent != null) {
                // seen starts with the category itself, so A→B→A fails on the second A; both A and
                // B then become roots.
                if (!seen.add(parent)) {
                    broken = true
                    break
                }
                // An unknown ancestor ends the walk without marking it broken; only the direct
                // parent is checked against the map below.
                parent = categoriesById[parent]?.parentId
            }
            item.parentId?.takeIf { !broken && it in categoriesById }
        }
        // Roots sit under the null key; parentOf has no cycles, so the recursion in node always
        // ends.
        val children = categoriesById.values.groupBy { parentOf[it.id] }
        // Returns null for a category with no lines of its own and no non-empty child, pruning
        // empty branches; subtotal adds children's subtotals to its own lines.
        fun node(item: Category): CategoryTotal? {
            val branch = children[item.id].orEmpty()
                .mapNotNull(::node)
                .sortedWith(compareByDescending<CategoryTotal> { it.totalCents }.thenBy { it.name })
            if (item.id !in lineTotals && branch.isEmpty()) return null
            val own = lineTotals[item.id] ?: 0L
            val subtotal = own + branch.sumOf { it.totalCents }
            return CategoryTotal(
                categoryId = item.id,
                name = item.name,
                totalCents = subtotal,
                directTotalCents = own,
                share = if (grand > 0) subtotal.toDouble() / grand.toDouble() else null,
                children = branch,
            )
        }
        // Kept mutable so the unassigned bucket can be appended.
        val result = children[null].orEmpty().mapNotNull(::node).toMutableList()
        // Present only when there is no "other" category and some lines landed in the fallback; it
        // has no children.
        lineTotals[fallbackId]?.let { unassigned ->
            result += CategoryTotal(
                categoryId = fallbackId,
                name = "Nicht zugeordnet",
                totalCents = unassigned,
                directTotalCents = unassigned,
                share = if (grand > 0) unassigned.toDouble() / grand.toDouble() else null,
            )
        }
        return result.sortedWith(compareByDescending<CategoryTotal> { it.totalCents }.thenBy { it.name })
    }

    private fun selectedReceipts(receipts: List<Receipt>, range: DateRange): List<Receipt> =
        receipts.filter { receipt ->
            val date = receipt.date.validDate()
            // Both bounds are inclusive; unparseable dates never match.
            date != null && date >= range.start && date <= range.endInclusive
        }

    /**
     * Net and VAT are tracked separately; a null sum means no receipt recorded that value, which
     * differs from 0, and the counts show partial coverage.
     */
    private fun recordedTaxes(receipts: List<Receipt>): TaxTotals {
        val net = receipts.mapNotNull(Receipt::netTotalCents)
        val vat = receipts.mapNotNull(Receipt::vatTotalCents)
        return TaxTotals(
            netCents = net.takeIf(List<Long>::isNotEmpty)?.sum(),
            vatCents = vat.takeIf(List<Long>::isNotEmpty)?.sum(),
            netReceiptCount = net.size,
            vatReceiptCount = vat.size,
            totalReceiptCount = receipts.size,
        )
    }

    /**
     * Group article lines by comparable product and derive package-normalized
     * prices. Fuel lines keep their full name and are keyed separately from
     * articles.
     */
    fun products(receipts: List<Receipt>): List<ProductComparison> {
        // Keeps each line with its receipt so price points can carry market and date.
        data class Entry(val receipt: Receipt, val line: ReceiptLine, val displayName: String)

        return receipts
            .filter { it.date.validDate() != null }
            .flatMap { receipt ->
                receipt.lines
                    .filter { it.kind == LineKind.ITEM }
                    .mapNotNull { line ->
                        val displayName = if (line.isFuel) {
                            // Fuel names are not stripped of sizes, since a litre figure in a fuel
                            // name is not a package size.
                            line.name.trim()
                        } else {
                            line.name.withoutPackageSize()
                        }
                        val normalized = displayName.normalizeName()
                        // The prefix keeps a fuel line and an article with the same name in
                        // separate groups; "Cola 1,5l" and "COLA 0,5 l" both key as "cola".
                        val key = if (line.isFuel) "kraftstoff:$normalized" else normalized
                        // Lines whose name normalizes to nothing are dropped.
                        if (normalized.isBlank()) null else key to Entry(receipt, line, displayName)
                    }
            }
            .groupBy({ it.first }, { it.second })
            .map { (key, entries) ->
                ProductComparison(
                    key,
                    name = entries.first().displayName,
                    totalQuantity = entries.sumOf { positiveQuantity(it.line.quantity) },
                    receiptCount = entries.map { it.receipt.id }.distinct().size,
                    points = entries
                        .sortedWith(
                            compareByDescending<Entry> { it.receipt.date }
                                .thenByDescending { it.receipt.createdAt },
                        )
                        .map { entry ->
                            val receipt = entry.receipt
                            val line = entry.line
                            // Null when no base price can be derived; the pair's second part is
                            // "kg" or "l".
                            val basePrice = basePrice(line)
                            PricePoint(
                                receiptId = receipt.id,
                                market = receipt.market,
                                date = receipt.date,
                                unitPriceCents = line.unitPriceCents,
                                basePriceCents = basePrice?.first,
                                baseUnit = basePrice?.second,
                                quantity = line.quantity,
                                packageAmount = line.packageAmount,
                                packageUnit = line.packageUnit,
                                isFuel = line.isFuel,
                                unitPriceMillis = if (line.isFuel) line.unitPriceMillis else null,
                                totalCents = line.totalCents,
                            )
                        },
                    fuel = entries.first().line.isFuel,
                )
            }
            .sortedBy { it.name.lowercase(german) }
    }

    /**
     * One point per market, sorted by market key; since groupBy keeps order and products sorts
     * points newest first, each is that market's latest price.
     */
    fun latestPricesByMarket(product: ProductComparison): List<PricePoint> =
        product.points
            .groupBy { marketKey(it.market) }
            .toSortedMap()
            .map { (_, points) -> points.first() }

    /** Price in cents per kilogram or litre (per litre for fuel), or null when it cannot be derived. */
    private fun basePrice(line: ReceiptLine): Pair<Double, String>? {
        val quantity = line.quantity.takeIf { it.isFinite() && it > 0.0 } ?: return null
        if (line.isFuel) {
            // Millis divided by 10 give cents per litre; without a positive stored price, total
            // over quantity is used.
            val observed = line.unitPriceMillis
                ?.takeIf { it > 0 }
                ?.div(10.0)
                ?: (line.totalCents / quantity)
            return observed.takeIf { it.isFinite() && it > 0.0 }?.let { it to "l" }
        }
        // Articles need a positive package amount and a recognised unit; others get no base price.
        val amount = line.packageAmount?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        val unit = line.packageUnit ?: return null
        val (factor, baseUnit) = when (unit.trim().lowercase(german)) {
            "kg", "kilogramm" -> 1.0 to "kg"
            "g", "gramm" -> 0.001 to "kg"
            "mg", "milligramm" -> 0.000001 to "kg"
            "l", "liter" -> 1.0 to "l"
            "ml", "milliliter" -> 0.001 to "l"
            "cl", "zentiliter" -> 0.01 to "l"
            "dl", "deziliter" -> 0.1 to "l"
            else -> return null
        }
        // Example: 300 cents for 2 packs of 500 g gives 300 / 2 / (500 × 0.001) = 300 cents per
        // kg.
        val price = line.totalCents / quantity / (amount * factor)
        return price.takeIf(Double::isFinite)?.let { it to baseUnit }
    }

    /**
     * Removes size tokens, then the empty brackets they leave, collapses spaces and trims
     * separators; a name that was only a size falls back to its trimmed original.
     */
    private fun String.withoutPackageSize(): String =
        replace(packageSize, " ")
            .replace(Regex("""\(\s*\)|\[\s*]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim(' ', '-', '–', ',', ';')
            .ifBlank { trim() }

    /**
     * NFKC folds compatibility characters and digit commas become dots, so "3,5%" and "3.5%"
     * match; other punctuation becomes spaces.
     */
    private fun String.normalizeName(): String =
        Normalizer.normalize(this, Normalizer.Form.NFKC)
            .lowercase(german)
            .replace(Regex("""(?<=\d),(?=\d)"""), ".")
            .replace(Regex("""[^\p{L}\p{N}%.,]+"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim(' ', '.', ',')

    /**
     * Same key is used for merging market totals and for picking latest prices.
     */
    private fun marketKey(market: String): String = market.trim().lowercase(german)

    /**
     * Label is just the year number.
     */
    private fun calendarYear(year: Int): DateRange =
        DateRange(LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31), year.toString())

    /**
     * Label joins both formatted dates with an en dash.
     */
    private fun labeledRange(start: LocalDate, end: LocalDate): DateRange =
        DateRange(start, end, "${start.format(dateFormat)} – ${end.format(dateFormat)}")

    /**
     * Any parse failure, such as a non-ISO string, gives null instead of throwing.
     */
    private fun String.validDate(): LocalDate? = runCatching { LocalDate.parse(this) }.getOrNull()

    /** The quantity when it is finite and positive, otherwise 0. */
    private fun positiveQuantity(value: Double): Double = value.takeIf { it.isFinite() && it > 0.0 } ?: 0.0

    /** The figures of one period: its receipts newest first, totals, counts, taxes, markets and days. */
    data class Summary(
        val range: DateRange,
        val receipts: List<Receipt>,
        val grandTotalCents: Long,
        val receiptCount: Int,
        val itemUnitCount: Double,
        val fuelLiters: Double,
        val taxes: TaxTotals,
        val byMarket: List<MarketTotal>,
        val perDay: List<DailyTotal>,
    )
}
