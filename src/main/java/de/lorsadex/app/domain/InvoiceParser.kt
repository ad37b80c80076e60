/*
 * Recognizes OCR text as an invoice only when it has a "Rechnung" heading and a position table
 * header. It then builds a Receipt with vendor, date, gross total and tax totals, and passes that
 * Receipt to Categorization.apply. Every entry point first normalizes the raw text into rows and
 * applies the same invoice gate. convertHeatingOil tries to turn net heating-oil rows and their
 * surcharges into gross lines by sharing out the labelled tax. reviewMessage repeats that
 * conversion, or an InvoiceTable adoption, on the stored raw text to choose its explanation, so
 * both paths depend on identical row parsing. The object holds only constant patterns and
 * messages.
 */
package de.lorsadex.app.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

/** Conservative parser for invoice layouts. */
object InvoiceParser {
    /**
     * Loose numeric token; decimal() decides later whether it is a valid quantity.
     */
    private const val number = "[0-9][0-9.,]*"
    /**
     * Requires exactly two digits after the last separator, so "1.234,56" and "12.50" qualify but
     * "3.000" does not.
     */
    private const val money = "[0-9][0-9.,]*[,.][0-9]{2}"
    private const val heatingOil = "Heiz(?:[öô]l|oel)"
    private val heatingOilStart = Regex("^$heatingOil\\b", RegexOption.IGNORE_CASE)
    /**
     * Joins an OCR gap after a decimal comma, turning "12, 50" into "12,50", including no-break
     * and narrow no-break spaces.
     */
    private val decimalSpacing = Regex("(?<=\\d),[ \\t\\u00a0\\u202f]+(?=\\d)")

    // The litre unit appears as "Liter", "ltr", "l", or as OCR misreads
    // such as "1", "I" or "|".
    private val oilRow = Regex(
        "^(Heiz(?:[öô]l|oel)\\b.*?)\\s+($number)\\s*(?:Liter|ltr\\.?|l|1|I|\\|)\\s+($money)\\s+($money)(?:\\s+([A-Z0-9]{1,2}))?$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Rows whose name matches are treated as surcharges on the oil delivery, not as the base item.
     */
    private val quality = Regex("Qualit(?:[äá]t|aet)|Zuschlag|Zusatz|Additiv", RegexOption.IGNORE_CASE)
    private val netLabel = Regex("\\b(?:Netto[-. ]*(?:betrag|betr))\\b", RegexOption.IGNORE_CASE)
    private val taxLabel = Regex("\\b(?:(?:MwSt|USt|MS)[-. ]*(?:Betrag|Betr)|Mehrwertsteuer|Umsatzsteuer(?:betrag)?)\\b", RegexOption.IGNORE_CASE)
    /**
     * Used both to check a heating-oil conversion and as the fallback gross total in parse.
     */
    private val grossLabel = Regex("\\b(?:Endbetrag|Rechnungsbetrag|Gesamtbetrag|Bruttobetrag|Zu\\s+zahlen)\\b", RegexOption.IGNORE_CASE)
    /**
     * The lookarounds reject an amount bordered by a digit, dot or comma, so no amount is cut from
     * a longer numeric token.
     */
    private val moneyToken = Regex("(?<![\\d.,])$money(?![\\d.,])")
    // A rate printed directly after a VAT label, e.g. "MwSt 19 %".
    private val percentage = Regex(
        "(?:MwSt|USt|MS|Mehrwertsteuer|Umsatzsteuer)\\.?(?:[-. ]*(?:Satz|Betrag|Betr))?\\s*:?\\s*(\\d{1,2}(?:[,.]\\d{1,2})?)\\s*%",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Matches any row starting with a one- or two-digit rate; printedRates only trusts it after
     * checking the surrounding rows.
     */
    private val rateTableRow = Regex("^(\\d{1,2}(?:[,.]\\d{1,2})?)\\s*%?\\s+(.+)$")

    /**
     * Returned only when the stored lines still equal a fresh heating-oil conversion.
     */
    private const val convertedMessage =
        "Nettozeilen wurden mit der ausgewiesenen Umsatzsteuer in Bruttobeträge umgerechnet. " +
            "Der Qualitätszuschlag gehört zur selben Lieferung und wird separat ausgewiesen."
    /**
     * Fallback for every invoice whose lines match neither the conversion nor an adopted table.
     */
    private const val reviewMessage =
        "Rechnung unvollständig oder Preisbasis unklar. Endbetrag und Bruttobeträge bitte am " +
            "vollständigen Original prüfen und von Hand ergänzen."

    /**
     * Returns null for non-invoices; without a recognized date the receipt gets today's date, and
     * a failed conversion leaves the lines empty.
     */
    fun parse(text: String, imagePath: String?): Receipt? {
        val rows = rows(text)
        if (!isInvoice(rows)) return null
        val heatingOil = convertHeatingOil(rows)
        // A successful heating-oil conversion supplies the gross total;
        // otherwise the labelled gross amount is used.
        val gross = heatingOil?.grossCents ?: labeledAmount(rows, grossLabel)
        // Receives the whole raw text, not the normalized rows, together with the chosen gross
        // total.
        val taxes = ReceiptTaxes.find(text, gross)
        return Categorization.apply(
            Receipt(
                market = seller(rows),
                date = ReceiptDates.find(text, true).date?.toString() ?: LocalDate.now().toString(),
                lines = heatingOil?.lines.orEmpty(),
                declaredTotalCents = gross,
                rawText = text,
                imagePath = imagePath,
                netTotalCents = taxes?.netCents,
                vatTotalCents = taxes?.vatCents,
            ),
        )
    }

    /** Whether a date was recognized on an invoice; null when the text is not an invoice. */
    fun hasRecognizedDate(text: String): Boolean? =
        dateResult(text)?.let { it.date != null }

    /**
     * Uses the same invoice gate as parse, so a date result exists only for texts that parse would
     * accept.
     */
    fun dateResult(text: String): ReceiptDates.Result? =
        if (isInvoice(rows(text))) ReceiptDates.find(text, invoice = true) else null

    /** Explains how an invoice's lines were derived or asks for a manual check; null for non-invoices. */
    fun reviewMessage(receipt: Receipt): String? {
        // Recomputes everything from the raw text instead of trusting the stored lines.
        val rows = rows(receipt.rawText)
        if (!isInvoice(rows)) return null
        val converted = convertHeatingOil(rows)
        // Any field difference, a changed line count, or a line marked as fuel makes this fall
        // through to the table check.
        if (converted != null &&
            receipt.declaredTotalCents == converted.grossCents &&
            receipt.lines.size == converted.lines.size &&
            receipt.lines.zip(converted.lines).all { (stored, expected) ->
                stored.kind == expected.kind &&
                    stored.quantity == expected.quantity &&
                    stored.totalCents == expected.totalCents &&
                    stored.packageAmount == expected.packageAmount &&
                    stored.packageUnit == expected.packageUnit &&
                    !stored.isFuel
            }
        ) return convertedMessage
        // Lines that exactly match the table adopted with an explicit price
        // basis (net, or gross against the declared total) get a concrete hint.
        val table = InvoiceTable.read(receipt.rawText)
        // The table check is skipped when the receipt has no lines.
        if (table != null && receipt.lines.isNotEmpty()) {
            val adoptedNet = InvoiceTable.adopt(
                table,
                InvoicePriceBasis.NET,
                netTotalCents = receipt.netTotalCents,
                vatTotalCents = receipt.vatTotalCents,
                grossTotalCents = receipt.declaredTotalCents,
            )
            // The gross basis is only tried when a declared total exists.
            val adoptedGross = receipt.declaredTotalCents?.let {
                InvoiceTable.adopt(table, InvoicePriceBasis.GROSS, grossTotalCents = it)
            }
            // The net-basis result is checked first; the first result matching every stored line
            // field by field wins.
            val adopted = listOfNotNull(adoptedNet, adoptedGross).firstOrNull { expected ->
                receipt.lines.size == expected.size &&
                    receipt.lines.zip(expected).all { (stored, expected) ->
                        stored.name == expected.name &&
                            stored.kind == expected.kind &&
                            stored.quantity == expected.quantity &&
                            stored.unitPriceCents == expected.unitPriceCents &&
                            stored.totalCents == expected.totalCents &&
                            stored.packageAmount == expected.packageAmount &&
                            stored.packageUnit == expected.packageUnit &&
                            stored.isFuel == expected.isFuel &&
                            stored.unitPriceMillis == expected.unitPriceMillis
                    }
            }
            if (adopted != null) {
                return "Rechnungspositionen nach bestätigter Preisbasis übernommen. " +
                    "Bitte mit dem vollständigen Original abgleichen."
            }
        }
        return reviewMessage
    }

    private data class Conversion(val lines: List<ReceiptLine>, val grossCents: Long)
    /**
     * netCents comes from the row's last amount; taxCode is the optional one- or two-character
     * code at the row's end.
     */
    private data class OilRow(val name: String, val quantity: BigDecimal, val netCents: Long, val taxCode: String?)

    /**
     * decimalSpacing runs before the whitespace collapse; otherwise "12, 50" would become "12, 50"
     * with one space and later fail to parse as one amount.
     */
    private fun rows(text: String): List<String> =
        text.lineSequence().map {
            it.replace(decimalSpacing, ",").replace('\u00a0', ' ').replace('\u202f', ' ').trim().replace(Regex("[ \\t]+"), " ")
        }.filter { it.isNotBlank() }.toList()

    /**
     * For example, a row "Rechnung Nr. 4711" plus the header words spread over the rows "Menge
     * Bezeichnung" and "E-Preis G-Preis" is enough.
     */
    private fun isInvoice(rows: List<String>): Boolean =
        rows.any { row ->
            // An invoice heading plus a position table header spread over at
            // most three consecutive rows.
            val bare = row.replace(Regex("[\\s:]"), "")
            (bare.equals("Rechnung", true) ||
                Regex("^Rechnung\\s*(?:Nr\\.?|Nummer|[:#])", RegexOption.IGNORE_CASE)
                    .containsMatchIn(row)) &&
                rows.indices.any { index ->
                    val near = rows.drop(index).take(3).joinToString(" ")
                    // All four header groups must occur within one window of up to three
                    // consecutive rows; windows at the end of the text are shorter.
                    Regex("\\bMenge\\b", RegexOption.IGNORE_CASE).containsMatchIn(near) &&
                        Regex("\\b(?:Bezeichnung|Artikeltext|Artikel)\\b", RegexOption.IGNORE_CASE).containsMatchIn(near) &&
                        Regex("\\b(?:E[. -]*Preis|Einzelpreis|Preis)\\b", RegexOption.IGNORE_CASE).containsMatchIn(near) &&
                        Regex("\\b(?:G[. -]*Preis|Poswert|Positionswert|Gesamtpreis)\\b", RegexOption.IGNORE_CASE).containsMatchIn(near)
                }
        }

    private fun seller(rows: List<String>): String {
        // Only the first 14 rows are searched, and the search stops at a bare "Rechnung" heading.
        val top = rows.take(14).takeWhile { !it.replace(Regex("[\\s:]"), "").equals("Rechnung", true) }
        val entity = Regex(
            "^(.+?\\b(?:GmbH(?:\\s*&\\s*Co\\.?\\s*KG)?|OHG|AG|KG|e\\.?\\s*K\\.?))\\b",
            RegexOption.IGNORE_CASE,
        )
        // When the first legal name ends with another detected legal name,
        // the shortest such ending is taken.
        val entities = top.mapNotNull { row -> entity.find(row)?.groupValues?.get(1)?.trim() }
            .distinct()
        // The first legal-form name found is preferred over later ones.
        val strongest = entities.firstOrNull()
        if (strongest != null) {
            // For example, if the first name is "A B GmbH" and "B GmbH" also appears, "B GmbH" is
            // returned; the first name never counts as its own suffix.
            val credible = entities.filter { suffix -> strongest.endsWith(" $suffix", ignoreCase = true) }
            return credible.minByOrNull { it.length } ?: strongest
        }
        // Fallback: the first row with letters, no digits and no web, e-mail or listed markers; an
        // empty string if none qualifies.
        return top.firstOrNull { row ->
            row.any { it.isLetter() } && row.none { it.isDigit() } &&
                !Regex("@|www\\.|https?://|RECHNUNG|Großhandlung|Grosshandlung", RegexOption.IGNORE_CASE).containsMatchIn(row)
        }.orEmpty()
    }

    /**
     * The amount must be the only content after the label's last occurrence. Several rows may
     * repeat the same amount, but two different amounts or a non-positive one give null.
     */
    private fun labeledAmount(rows: List<String>, label: Regex): Long? =
        rows.mapNotNull { row ->
            val match = label.findAll(row).lastOrNull() ?: return@mapNotNull null
            // range.last is inclusive, so +1 starts right after the label.
            val afterLabel = row.substring(match.range.last + 1)
            Regex("^\\s*[:=]?\\s*(?:EUR|€)?\\s*($money)\\s*(?:EUR|€)?\\s*$", RegexOption.IGNORE_CASE)
                .matchEntire(afterLabel)?.groupValues?.get(1)?.let(Money::parse)
        }.distinct().singleOrNull()?.takeIf { it > 0L }

    /**
     * Collects VAT rates printed inline anywhere in the text, plus rates from a tax summary table
     * whose row contains the labelled net and tax.
     */
    private fun printedRates(rows: List<String>, net: Long, tax: Long): List<BigDecimal> =
        buildList<BigDecimal> {
            rows.forEachIndexed { index, row ->
                percentage.findAll(row).mapNotNullTo(this) { decimal(it.groupValues[1]) }
                val table = rateTableRow.matchEntire(row) ?: return@forEachIndexed
                // Context is at most the three rows before the candidate row.
                val nearby = rows.subList((index - 3).coerceAtLeast(0), index).joinToString(" ")
                val has = { pattern: String, options: RegexOption ->
                    Regex(pattern, options).containsMatchIn(nearby)
                }
                val merchandiseTable = has("Netto", RegexOption.IGNORE_CASE) &&
                    has("MwSt|USt|MS[-. ]*(?:Betr|%)|Umsatzsteuer", RegexOption.IGNORE_CASE) &&
                    (has("\\b(?:Satz|Steuersatz)\\b|(?:MwSt|USt|MS)\\s*[-.]?\\s*%", RegexOption.IGNORE_CASE) ||
                        row.take(table.groupValues[1].length + 2).contains('%'))
                if (merchandiseTable) {
                    val amounts = moneyToken.findAll(table.groupValues[2]).mapNotNull { Money.parse(it.value) }.toList()
                    // A rate row counts only when it lists both the labelled net and tax amounts.
                    if (net in amounts && tax in amounts) {
                        decimal(table.groupValues[1])?.let { add(it) }
                    }
                }
            }
        }.map(BigDecimal::stripTrailingZeros).distinct()

    /**
     * Any unreadable or inconsistent oil row aborts the whole conversion with null rather than
     * skipping the row.
     */
    private fun convertHeatingOil(rows: List<String>): Conversion? {
        val found = ArrayList<OilRow>()
        rows.forEachIndexed { index, row ->
            if (!heatingOilStart.containsMatchIn(row)) return@forEachIndexed
            val single = oilRow.matchEntire(row)
            // A row that fails alone is joined with the next row; if that also fails, the function
            // returns null.
            val match = single ?: (rows.getOrNull(index + 1)?.let { oilRow.matchEntire("$row $it") } ?: return null)
            val quantity = decimal(match.groupValues[2]) ?: return null
            val unit = Money.parse(match.groupValues[3])?.takeIf { it > 0L } ?: return null
            val net = Money.parse(match.groupValues[4])?.takeIf { it > 0L } ?: return null
            // Reject non-positive or non-finite quantities.
            val qty = quantity.toDouble()
            if (quantity <= BigDecimal.ZERO || qty.isInfinite() || qty.isNaN()) return null
            // The unit price counts per 100 units of quantity. For example, 3000 × 9850 / 100 =
            // 295500, so the printed net must match exactly.
            if (quantity.multiply(BigDecimal.valueOf(unit)).movePointLeft(2).setScale(0, RoundingMode.HALF_UP) != BigDecimal.valueOf(net)) return null
            found += OilRow(match.groupValues[1].trim(), quantity, net, match.groupValues[5].uppercase().takeIf(String::isNotBlank))
        }
        // Exactly one base row is required; surcharges must exist, share its quantity and carry
        // the same tax code.
        val base = found.filterNot { quality.containsMatchIn(it.name) }.singleOrNull() ?: return null
        val surcharges = found.filter { quality.containsMatchIn(it.name) }
        if (surcharges.isEmpty() || surcharges.any { it.quantity.compareTo(base.quantity) != 0 } || found.any { it.taxCode == null }) return null
        if (found.map(OilRow::taxCode).distinct().size != 1) return null

        // The net, tax and gross labels must all be present. Row nets must add up to the printed
        // net, and net + tax must equal gross; the overflow guard runs before the addition.
        val net = labeledAmount(rows, netLabel) ?: return null
        val tax = labeledAmount(rows, taxLabel) ?: return null
        val gross = labeledAmount(rows, grossLabel) ?: return null
        if (found.fold(BigDecimal.ZERO) { sum, row -> sum.add(BigDecimal.valueOf(row.netCents)) } != BigDecimal.valueOf(net) ||
            net > Long.MAX_VALUE - tax || net + tax != gross
        ) return null
        // Conflicting printed rates abort; a single printed rate must
        // reproduce the labelled tax from the net amount.
        val printedRates = printedRates(rows, net, tax)
        if (printedRates.size > 1) return null
        val printedRate = printedRates.singleOrNull()
        // For example, net 295500 at 19 % gives 56145 after half-up rounding, which must equal the
        // labelled tax.
        if (printedRate != null &&
            (printedRate <= BigDecimal.ZERO || printedRate > BigDecimal("100") ||
                BigDecimal.valueOf(net).multiply(printedRate).movePointLeft(2).setScale(0, RoundingMode.HALF_UP) != BigDecimal.valueOf(tax))
        ) return null

        // Allocate surplus cents deterministically by largest fraction,
        // preferring the earlier row on exact ties.
        val rows = listOf(base) + surcharges
        val taxShares = allocateTax(rows, net, tax)
        val lines = rows.mapIndexed { index, row ->
            val total = row.netCents + taxShares[index]
            // Identity comparison marks the single base row; surcharges become charges with
            // quantity 1.
            val isItem = row === base
            val quantity = if (isItem) row.quantity else BigDecimal.ONE
            // Gross unit price rounded half up; an overflowing price aborts
            // the conversion.
            val unitPrice = runCatching {
                // For example, a total of 351645 over 3000 litres gives a unit price of 117 after
                // half-up rounding.
                BigDecimal.valueOf(total).divide(quantity, 0, RoundingMode.HALF_UP).longValueExact()
            }.getOrNull() ?: return null
            ReceiptLine(
                name = row.name,
                quantity = quantity.toDouble(),
                unitPriceCents = unitPrice,
                totalCents = total,
                kind = if (isItem) LineKind.ITEM else LineKind.CHARGE,
                packageAmount = if (isItem) 1.0 else null,
                packageUnit = if (isItem) "l" else null,
            )
        }
        // Nets add to net and allocated shares add to tax, so this sum should equal gross; the
        // result is still checked before returning.
        if (lines.sumOf(ReceiptLine::totalCents) != gross) return null
        return Conversion(lines, gross)
    }

    /**
     * Gives each row the floor of tax × rowNet / net, then hands out the leftover cents by largest
     * remainder. For example, tax 100 over nets 2 and 1 gives 66 r2 and 33 r1, and the extra cent
     * goes to the first row: 67 and 33.
     */
    private fun allocateTax(rows: List<OilRow>, net: Long, tax: Long): List<Long> {
        val netSum = BigDecimal.valueOf(net)
        val split = rows.map { row ->
            BigDecimal.valueOf(tax).multiply(BigDecimal.valueOf(row.netCents)).divideAndRemainder(netSum)
        }
        val taxShares = split.map { it[0].longValueExact() }.toMutableList()
        // Each floor loses less than one cent, so the leftover is smaller than the number of rows.
        val remaining = (tax - taxShares.sum()).toInt()
        split.indices.sortedWith(compareByDescending<Int> { split[it][1] }.thenBy { it })
            .take(remaining).forEach { taxShares[it] += 1L }
        return taxShares
    }

    /**
     * For example, "3.000" gives 3000, "1.234,5" gives 1234.5, "12.5" gives 12.5 and "1,2345"
     * gives null.
     */
    private fun decimal(value: String): BigDecimal? {
        // A comma is the decimal separator and dots group thousands; a lone
        // dot is read as a decimal point only when it is not a thousands group.
        val normalized = when {
            ',' in value && Regex("(?:\\d+|\\d{1,3}(?:\\.\\d{3})+),\\d{1,3}").matches(value) ->
                value.replace(".", "").replace(',', '.')
            Regex("\\d{1,3}(?:\\.\\d{3})+").matches(value) -> value.replace(".", "")
            Regex("\\d+(?:\\.\\d{1,3})?").matches(value) -> value
            else -> return null
        }
        // Returns null instead of throwing if the normalized text is still not a number.
        return runCatching { BigDecimal(normalized) }.getOrNull()
    }
}
