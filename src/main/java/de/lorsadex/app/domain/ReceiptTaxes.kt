/*
 * Extracts a net amount and a VAT amount from receipt text, returning them only when every source
 * in the text agrees and they add up exactly to the given gross. find normalizes the lines and
 * reads labeled amounts, taken from the same line or the next one. It keeps each line's text
 * before its first labeled amount for table parsing. Lines that header() accepts as column headers
 * start tables, whose rows tableAmounts parses and find sums. Any ambiguity, unreadable number,
 * overflow or mismatch yields null rather than a partial result.
 */
package de.lorsadex.app.domain

object ReceiptTaxes {
    /**
     * Digits with optional dot or comma grouping, ending in a separator and exactly two decimals,
     * so "1.234,56" matches but "12" or "12,5" do not.
     */
    private const val money = """[0-9][0-9.,]*[,.][0-9]{2}"""
    /**
     * Joins a decimal comma split by spaces, so "12, 50" becomes "12,50" before any matching.
     */
    private val decimalSpacing = Regex("(?<=\\d),[ \\t\\u00a0\\u202f]+(?=\\d)")
    /**
     * Group 1 is a net label, group 2 a VAT label and group 3 a gross label; kind() depends on
     * this group order.
     */
    private val fields = Regex(
        "\\b(?:(Netto(?:[-. ]*(?:betrag|betr|wert))?)|" +
            "((?:MwSt|USt|MS)(?:[-. ]*(?:Betrag|Betr))?|Mehrwertsteuer|Umsatzsteuer(?:betrag)?|Steuer(?:betrag)?)|" +
            "(Brutto(?:betrag)?|Umsatz|Endbetrag|Rechnungsbetrag|Gesamtbetrag))\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Accepts a whole segment holding one amount, optionally after ":", "=" or "." and wrapped in
     * EUR or €.
     */
    private val singleAmount = Regex("^\\s*[:=.]?\\s*(?:EUR|€)?\\s*($money)\\s*(?:EUR|€)?\\s*$", RegexOption.IGNORE_CASE)
    private val amountToken = Regex("^$money$")
    private val currency = Regex("\\bEUR\\b|€", RegexOption.IGNORE_CASE)
    /**
     * A bare rate such as "19%" or "- 7,00 %" after a label, which is not read as an amount.
     */
    private val rateOnly = Regex("^\\s*[-.:]?\\s*\\d{1,2}(?:[,.]\\d{1,2})?\\s*%\\s*$")
    private val ratePrefix = Regex("^\\d{1,2}(?:[,.]\\d{1,2})?\\s*%\\s*")

    // Leading rate without a percent sign, used when the header has a rate column.
    private val unlabeledRatePrefix = Regex("^\\d{1,2}(?:[,.]\\d{1,2})?\\s+")
    /**
     * A tax code letter only counts when a sign or digit follows it; "1" or "2" counts when
     * whitespace follows.
     */
    private val codePrefix = Regex("^(?:[A-Za-z]\\s*:?\\s*(?=[+\\-0-9])|[12]\\s+)")

    // Rows that start like table data: a tax code or a number.
    private val numericRow = Regex("^(?:[A-Za-z]\\s*:?\\s*(?=[+\\-0-9])|[A-D12](?=$|[\\s:])|[+\\-]?\\d)", RegexOption.IGNORE_CASE)

    // A VAT label right after "inkl." and the like describes prices, not a tax amount.
    private val inclusiveMetadata = Regex("(?:\\b(?:incl|inkl|inclusive|inklusive|einschl)\\.?)[ \\t]*$", RegexOption.IGNORE_CASE)

    fun find(text: String, grossCents: Long?): TaxTotals? {
        if (grossCents == null || grossCents < 0 || text.isBlank()) return null
        val lines = text.lineSequence()
            .map { it.replace(decimalSpacing, ",").replace('\u00A0', ' ').replace('\u202F', ' ').trim().replace(Regex("[ \\t]+"), " ") }
            .filter { it.isNotBlank() }.toList()
        val nets = linkedSetOf<Long>()
        val vats = linkedSetOf<Long>()
        val bodies = ArrayList<String>(lines.size)
        for ((index, line) in lines.withIndex()) {
            val labels = fields.findAll(line).toList()
            val matches = labels.filterNot { it.isMetadata(line) }
            var body = line.length
            for (m in matches) {
                val kind = m.kind()
                // Text between this label and the next label or the line end, e.g. " 10,00 " for
                // "Netto 10,00 MwSt 1,90"; an "inkl." before an inclusive-VAT label is left out.
                val segment = line.substring(m.range.last + 1, labels.getOrNull(labels.indexOf(m) + 1)?.range?.first ?: line.length).replace(inclusiveMetadata, "")
                // Falls back to the next line only when this is the line's sole label and only
                // separators follow it, as in "MwSt:" above "1,90".
                val amount = singleAmount.matchEntire(segment) ?: if (matches.size == 1 && segment.matches(Regex("[ :.=]*"))) lines.getOrNull(index + 1)?.let(singleAmount::matchEntire) else null
                if (amount == null) {
                    // A bare rate after a label is allowed; any other digits are an unreadable amount.
                    if (segment.any(Char::isDigit) && !rateOnly.matches(segment)) return null
                } else {
                    val value = Money.parse(amount.groupValues[1]) ?: return null
                    if (value < 0) return null
                    when (kind) {
                        Column.NET -> nets.add(value)
                        Column.VAT -> vats.add(value)
                        // A gross label never adds a candidate; it only has to equal the caller's
                        // gross.
                        Column.GROSS -> if (value != grossCents) return null
                    }; body = minOf(body, m.range.first)
                }
            }
            bodies.add(line.substring(0, body).trim())
        }
        // Repeats of one value collapse in the set; two different net or VAT values are ambiguous.
        if (nets.size > 1 || vats.size > 1) return null
        val candidates = ArrayList<TaxTotals>()
        if (nets.size == 1 && vats.size == 1) candidates.add(TaxTotals(nets.single(), vats.single()))

        for (headerIndex in bodies.indices) {
            val layout = bodies[headerIndex].header() ?: continue
            // A header with the wrong shape aborts the whole search rather than being skipped.
            if (!layout.valid) return null
            val rows = ArrayList<TaxTotals>()
            val markers = linkedSetOf<String>()
            val rates = linkedSetOf<String>()
            var rowIndex = headerIndex + 1
            while (rowIndex < bodies.size) {
                val body = bodies[rowIndex]
                // A blank body, such as a line made only of labeled amounts, ends the table.
                if (body.isBlank() || body.header() != null) break
                val row = body.tableAmounts(layout)
                if (row != null) {
                    if (!markers.add(body)) return null
                    val marker = codePrefix.find(body)?.value?.trim(' ', ':')?.uppercase()
                    if (marker != null && !rates.add(marker)) return null
                    rows.add(row)
                    rowIndex++
                } else if (numericRow.containsMatchIn(body)) return null
                else break
            }
            if (rows.isEmpty()) return null
            val tableNet = rows.map { it.netCents }.add() ?: return null
            val tableVat = rows.map { it.vatCents }.add() ?: return null
            candidates.add(TaxTotals(tableNet, tableVat))
        }
        // Label totals and each table must all reduce to one distinct pair; none or several give
        // null.
        val totals = candidates.distinct().singleOrNull() ?: return null
        // Covers text with only a net or only a VAT label, which must still match the table
        // result.
        if (nets.any { it != totals.netCents } || vats.any { it != totals.vatCents }) return null
        return totals.takeIf { listOf(it.netCents, it.vatCents).add() == grossCents }
    }

    private enum class Column { NET, VAT, GROSS }
    private data class Layout(val columns: List<Column>, val rateColumn: Boolean, val valid: Boolean)

    private fun String.header(): Layout? {
        val matches = fields.findAll(this).filterNot { it.isMetadata(this) }.toMutableList()
        if (matches.isEmpty() || matches.none { it.kind() == Column.NET }) return null
        var removedRateLabel = false
        for (m in matches) if (m.kind() == Column.VAT) {
            // A line that still holds money once the labels are removed is a totals line, not a
            // header.
            if (money.toRegex().containsMatchIn(replace(fields, ""))) return null
            matches.removeAll { item ->
                val remove = item.kind() == Column.VAT && substring(item.range.last + 1).contains(Regex("^\\s*[-.]?\\s*%|^\\s*[-.]?\\s*(?:Satz|Steuersatz)\\b", RegexOption.IGNORE_CASE))
                removedRateLabel = removedRateLabel || remove
                remove
            }
            // With several VAT labels left, a VAT label before the net column is the rate column.
            val vatAfterRemoval = matches.count { it.kind() == Column.VAT }
            // Example: "MwSt Netto MwSt Brutto" drops the leading MwSt and keeps NET, VAT, GROSS.
            val firstColumnIsRateLabel = vatAfterRemoval > 1 && matches.first().kind() == Column.VAT &&
                matches.first().range.first < matches.first { it.kind() == Column.NET }.range.first
            if (firstColumnIsRateLabel) {
                matches.removeAt(0)
                removedRateLabel = true
            }
            val kinds = matches.map { it.kind() }
            val acceptedShape = kinds.count { it == Column.NET } == 1 &&
                kinds.count { it == Column.VAT } == 1 && kinds.count { it == Column.GROSS } <= 1
            // Column kinds keep the left-to-right order of the labels, which tableAmounts uses to
            // pick values by position.
            return Layout(kinds, removedRateLabel, acceptedShape)
        }
        return null
    }

    private fun String.tableAmounts(layout: Layout): TaxTotals? {
        val prefixRemoved = codePrefix.replaceFirst(this, "")
        val withoutRate = ratePrefix.find(prefixRemoved)?.let { prefixRemoved.substring(it.range.last + 1) }
            ?: if (layout.rateColumn) unlabeledRatePrefix.find(prefixRemoved)?.let { prefixRemoved.substring(it.range.last + 1) } ?: return null else prefixRemoved
        val tokens = currency.replace(withoutRate, " ").trim().split(Regex("\\s+"))
        if (tokens.size != layout.columns.size || tokens.any { !it.matches(amountToken) }) return null
        val values = tokens.map { Money.parse(it) ?: return null }
        if (values.any { it < 0 }) return null
        val row = TaxTotals(values[layout.columns.indexOf(Column.NET)], values[layout.columns.indexOf(Column.VAT)])
        val gross = listOf(row.netCents, row.vatCents).add() ?: return null
        val grossIndex = layout.columns.indexOf(Column.GROSS)
        // E.g. "A 19% 10,00 1,90 11,90" passes only because 10,00 plus 1,90 equals the gross
        // column.
        if (grossIndex >= 0 && values[grossIndex] != gross) return null
        return row
    }

    private fun MatchResult.kind() = when {
        groups[1] != null -> Column.NET; groups[2] != null -> Column.VAT; else -> Column.GROSS
    }
    private fun MatchResult.isMetadata(line: String) =
        kind() == Column.VAT && line.substring(0, range.first).contains(inclusiveMetadata)

    /**
     * Sums with overflow checking; overflow gives null and an empty list gives 0.
     */
    private fun List<Long>.add(): Long? = runCatching { fold(0L, Math::addExact) }.getOrNull()
}
