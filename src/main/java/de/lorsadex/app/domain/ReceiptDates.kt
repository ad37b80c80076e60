/*
 * Finds the date a receipt or invoice was issued in OCR text and reports it, or reports that none
 * or more than one could be chosen. find splits the text into rows and collects every label match
 * and every ISO or day-month-year match, with the rows each one spans and its parsed calendar
 * date. Three passes in a fixed order tie values to labels and fill two shared maps: a definite
 * kind per value, or a priority for values whose label is unclear. Later passes skip values that
 * earlier passes already assigned. The final ranking uses priority, whose order depends on the
 * invoice flag.
 */
package de.lorsadex.app.domain

import java.time.LocalDate

/** Finds the document date in OCR text from the labels placed around date values. */
object ReceiptDates {
    /** Horizontal whitespace, including no-break spaces. */
    private const val horizontal = "[ \\t\\u00a0\\u202f]"

    /** Optional horizontal whitespace that may contain one line break. */
    private const val dateSpace = "$horizontal*(?:\\r?\\n$horizontal*)?"
    /**
     * Day and month take one or two digits; because of the digit lookarounds in the patterns, a
     * run such as "123.05.2024" yields no match at all.
     */
    private const val shortNumber = "\\d{1,2}"
    private const val shortYear = "\\d{2}"
    private const val longYear = "\\d{4}"

    /**
     * Day, month and year in that order; the two separators may differ, as in "24.12/2024". The
     * atomic group tries four year digits first and never backtracks into them, so "24.12.202"
     * fails outright rather than matching with year 20.
     */
    private val german = Regex("""(?<!\d)($shortNumber)$dateSpace[./-]$dateSpace($shortNumber)$dateSpace[./-]$dateSpace((?>$longYear|$shortYear))(?!\d)""")
    /**
     * Year, month and day in that order, separated by dashes only, each with optional spacing and
     * at most one line break.
     */
    private val iso = Regex("""(?<!\d)($longYear)$dateSpace-$dateSpace($shortNumber)$dateSpace-$dateSpace($shortNumber)(?!\d)""")

    /** Group 1: labels whose dates are excluded, 2: invoice date, 3: purchase date, 4: generic date. */
    private val labels = Regex(
        """(?<![\p{L}])(?:""" +
        """(MHD|Mindesthaltbarkeitsdatum|Mindesthaltbarkeit|mindestens(?:[ \t]+|[ \t]*\r?\n[ \t]*)haltbar(?:[ \t]+bis)?|Verbrauchsdatum|verbrauchen[ \t]+bis|Verfallsdatum|Verfall|Lieferdatum|Liefertag|Lieferung(?:[ \t]+vom)?|Leistungsdatum|Leistungstag|Leistungszeitraum|Leistung(?:[ \t]+(?:am|vom))?|Fälligkeitsdatum|Fälligkeit|fällig(?:[ \t-]+(?:am|bis))?|zahlbar(?:[ \t]+(?:am|bis))?|Zahlungsziel|Zahlungsdatum|Skonto(?:[ \t]+bis)?|Valuta|gültig(?:[ \t-]+(?:bis|ab|von))?|Gültigkeitsdatum|Aktionsende|Aktionsbeginn|Barcode|Strichcode|EAN|GTIN)|""" +
        """(Rechnungsdatum|Rechnungstag|Re[ \t.-]*Dat(?:um)?\.?|Ausstellungsdatum|ausgestellt[ \t]+am)|""" +
        """(Kaufdatum|Kauftag|Einkaufsdatum|Einkaufstag|Belegdatum|Bon[ \t-]*datum|Kassendatum)|""" +
        """(Datum|Date)""" +
        """)(?![\p{L}])""", RegexOption.IGNORE_CASE)

    /**
     * A null date with ambiguous false means no usable date; ambiguous true means competing dates
     * of equal or unclear rank.
     */
    data class Result(val date: LocalDate?, val ambiguous: Boolean = false)

    fun find(text: String, invoice: Boolean = false): Result {
        if (text.isBlank()) return Result(null)
        val lines = rows(text)
        // Every label in the text, tagged with the row of its first character and with a kind
        // chosen by which capture group matched.
        val labelsInDocument = labels.findAll(text).map { match ->
            val kind = when {
                match.groups[1] != null -> Kind.EXCLUDED
                match.groups[2] != null -> Kind.INVOICE
                match.groups[3] != null -> Kind.PURCHASE
                else -> Kind.GENERIC
            }
            Field(match.range, rowAt(lines, match.range.first), kind)
        }.toList()

        val cleanCandidates = buildList<Candidate> {
            // ISO runs first, so a day-month-year match that overlaps an ISO match already in the
            // list is dropped.
            for ((regex, isIso) in listOf(iso to true, german to false)) {
                for (result in regex.findAll(text)) {
                    if (any { overlaps(it.range, result.range) }) continue
                    val firstLine = rowAt(lines, result.range.first)
                    val lastLine = rowAt(lines, result.range.last)
                    // A match running over several rows is kept only when safeSplit accepts it.
                    if (lastLine > firstLine && !safeSplit(text, result, lines, labelsInDocument, firstLine, lastLine)) continue
                    val yearGroup = if (isIso) 1 else 3
                    // A two-digit year followed on its row by nothing but spaces and two more
                    // digits (and the row's carriage return, if any) is dropped; for "12.05.20 24"
                    // the match "12.05.20" is rejected.
                    if (!isIso && result.groupValues[yearGroup].length == 2) {
                        val separatorAndYear = text.substring(result.range.last + 1, lines[lastLine].end)
                        if (Regex("""$horizontal+\d{2}$horizontal*\r?""").matches(separatorAndYear)) continue
                    }
                    val parts = (1..3).map { result.groupValues[it].filter(Char::isDigit).toIntOrNull() }
                    // LocalDate.of throws for values such as month 13 or 31.02, and runCatching
                    // turns that into a null date. The candidate is still added and keeps blocking
                    // overlapping matches.
                    val date = if (parts.any { it == null }) null else runCatching {
                        val numbers = parts.filterNotNull()
                        // Two-digit years are read as 20xx.
                        val year = (if (isIso) numbers[0] else numbers[2]).let { parsed ->
                            if (isIso || parsed >= 100) parsed else parsed + 2000
                        }
                        // Rejects the ISO year 0000; two-digit years were already moved to 2000 or
                        // later. For example, "05.03.24" becomes 2024-03-05.
                        require(year > 0)
                        val month = numbers[1]
                        val day = if (isIso) numbers[2] else numbers[0]
                        LocalDate.of(year, month, day)
                    }.getOrNull()
                    add(Candidate(result.range, firstLine, lastLine, date))
                }
            }
        }

        // Only decide when at least one candidate is a valid calendar date;
        // invalid values never compete.
        for (candidate in cleanCandidates) if (candidate.date != null) {
            // Candidates in document order.
            val candidates = cleanCandidates.sortedBy { it.range.first }
            val byRow = lines.indices.associateWith { row ->
                labelsInDocument.filter { it.row == row }
            }
            // Holds a definite label kind for each value; values in this map are skipped by all
            // later passes.
            val assignment = linkedMapOf<Candidate, Kind>()
            // Holds a priority for each value whose label could not be settled; these values are
            // kept out of the known ranking.
            val uncertain = linkedMapOf<Candidate, Int>()
            // A lone exclusion label on a row without values excludes the values
            // on the next row that lie left of that row's first label.
            for (row in lines.indices) {
                val rowLabels = labelsInDocument.filter { it.row == row }
                if (rowLabels.size != 1 || rowLabels.single().kind != Kind.EXCLUDED) continue
                if (candidates.any { it.firstRow == row }) continue
                // Start offset of the first label on the next row. When that row has no label,
                // every value starting on it is excluded.
                val yieldColumn = labelsInDocument.firstOrNull { it.row == row + 1 }?.range?.first
                    ?: Int.MAX_VALUE
                candidates.filter { it.firstRow == row + 1 && it.range.last < yieldColumn }
                    .forEach { assignment[it] = Kind.EXCLUDED }
            }
            // Second pass: labels and values that start on the same row.
            for (row in lines.indices) {
                val rowLabels = byRow.getValue(row)
                val rowCandidates = candidates.filter { it.firstRow == row && it !in assignment }
                if (rowLabels.isEmpty() || rowCandidates.isEmpty()) continue
                // Values on both sides of a single label: the label cannot be
                // tied to one of them.
                if (rowLabels.size == 1 && rowCandidates.any { it.range.last < rowLabels.single().range.first }
                    && rowCandidates.any { it.range.first > rowLabels.single().range.last }
                ) {
                    // Priority is floored at 0, so a single exclusion label between two values
                    // makes them uncertain at priority 0 instead of excluding them.
                    val priority = priority(rowLabels.single().kind, invoice).coerceAtLeast(0)
                    rowCandidates.forEach { uncertain[it] = priority }
                    continue
                }
                // Several labels all before the values are treated as columns.
                if (rowLabels.size > 1 && rowLabels.all { it.range.last < rowCandidates.first().range.first }) {
                    assignColumns(lines[row], rowLabels, rowCandidates, assignment, uncertain, invoice)
                    continue
                }
                // A row starting with a value prefers the label after each value,
                // otherwise the label before it.
                val upward = rowCandidates.first().range.first < rowLabels.first().range.first
                rowCandidates.forEachIndexed { index, candidate ->
                    val leading = rowLabels.lastOrNull { it.range.last < candidate.range.first }
                    // A trailing label only counts if it starts before the next value on the row,
                    // so a value never claims a label that lies past its neighbour.
                    val trailing = rowLabels.firstOrNull {
                        it.range.first > candidate.range.last &&
                            (rowCandidates.getOrNull(index + 1)?.range?.first ?: Int.MAX_VALUE) > it.range.first
                    }
                    (if (upward) trailing ?: leading else leading ?: trailing)?.let { assignment[candidate] = it.kind }
                }
            }
            // A label row without values of its own labels the unassigned values
            // of the next row. If there are none and the row holds labels only,
            // a single label applies to the unassigned values ending on the row above.
            for (row in lines.indices) {
                val rowLabels = byRow.getValue(row)
                // Rows that hold labels but on which no value starts, counting values with invalid
                // dates.
                if (rowLabels.isEmpty() || candidates.any { it.firstRow == row }) continue
                val below = candidates.filter { it.firstRow == row + 1 && it !in assignment }
                if (below.isNotEmpty()) {
                    if (rowLabels.size == 1) {
                        below.forEach { assignment[it] = rowLabels.single().kind }
                    } else {
                        // Several labels over one value row are matched by column against that
                        // value row.
                        assignColumns(lines[row + 1], rowLabels, below, assignment, uncertain, invoice)
                    }
                    continue
                }
                // Reaches back one row only for rows made of labels and separators, such as a
                // label printed below its value.
                if (rowLabels.size == 1 && labelsOnly(lines[row].value)) {
                    candidates.filter { it.lastRow == row - 1 && it !in assignment }
                        .forEach { assignment[it] = rowLabels.single().kind }
                }
            }
            // Valid dates that are neither excluded nor uncertain; values with no label get
            // priority 0 here.
            val known = candidates.filter { it.date != null && assignment[it] != Kind.EXCLUDED && it !in uncertain }
            val bestKnown = known.maxOfOrNull { priority(assignment[it], invoice) } ?: -1
            val unresolved = uncertain.filterKeys { it.date != null }
            val bestUnresolved = unresolved.values.maxOrNull() ?: -1
            // An uncertain date ranked at least as high as the best settled one makes the result
            // ambiguous. On a receipt, an uncertain purchase value (30) outranks a generic one
            // (10).
            if (bestUnresolved >= bestKnown && bestUnresolved >= 0) return Result(null, ambiguous = true)
            // Reached only when no settled valid date remains.
            if (bestKnown < 0) return Result(null)
            val strongest = known.filter { priority(assignment[it], invoice) == bestKnown }
            // The same date found under several equally strong labels still resolves to that date.
            val dates = strongest.mapNotNull { it.date }.distinct()
            return if (dates.size == 1) Result(dates.single()) else Result(null, ambiguous = true)
        }
        return Result(null)
    }

    /**
     * Offsets in range are positions in the whole text; firstRow and lastRow are indices into the
     * row list.
     */
    private data class Candidate(val range: IntRange, val firstRow: Int, val lastRow: Int, val date: LocalDate?)
    /**
     * end is the exclusive offset just before the row's line feed; value holds the row text
     * without it.
     */
    private data class Row(val start: Int, val end: Int, val value: String)
    private data class Field(val range: IntRange, val row: Int, val kind: Kind)
    private enum class Kind { EXCLUDED, INVOICE, PURCHASE, GENERIC }

    /** Maps the values of a row to several labels given as columns. */
    private fun assignColumns(
        line: Row,
        labelsInLine: List<Field>,
        valuesInFollowingLine: List<Candidate>,
        assignment: MutableMap<Candidate, Kind>,
        uncertain: MutableMap<Candidate, Int>,
        invoice: Boolean
    ) {
        // The gap starts at the first value. Values are cut out from last to first, so the offsets
        // of earlier values stay valid in the shortened string.
        val firstValueColumn = valuesInFollowingLine.first().range.first.coerceAtLeast(line.start)
        val gap = line.value.substring(firstValueColumn - line.start).let { tail ->
            valuesInFollowingLine.asReversed().fold(tail) { remaining, value ->
                if (value.firstRow != value.lastRow) remaining else {
                    val start = value.range.first - firstValueColumn
                    val end = value.range.last - firstValueColumn + 1
                    // Values that fall outside the remaining string are left in place, which then
                    // prevents column pairing.
                    if (start < 0 || end > remaining.length) remaining else remaining.removeRange(start, end)
                }
            }
        }
        // Text after the last value stays in the gap, so "12.05.2024 | 14.05.2024" can pair with
        // two labels, while trailing words prevent pairing.
        val singleRowValues = valuesInFollowingLine.all { it.firstRow == it.lastRow }
        // Labels and values pair up by column only when every value sits on one
        // row and nothing but separators remains between the values.
        val resolved = labelsInLine.size == valuesInFollowingLine.size &&
            singleRowValues &&
            Regex("[\\s|;,:]*").matches(gap)
        if (resolved) {
            // Labels and values pair in their order of appearance, first with first.
            labelsInLine.zip(valuesInFollowingLine).forEach { (label, value) -> assignment[value] = label.kind }
        } else {
            val distinct = labelsInLine.map { it.kind }.distinct()
            // When every label has the same kind, column position does not matter, and all values
            // take that kind.
            if (distinct.size == 1) {
                valuesInFollowingLine.forEach { assignment[it] = labelsInLine.first().kind }
            } else {
                // Mixed labels: the values stay uncertain at the strongest
                // non-excluded label's priority, or are excluded if there is none.
                val concrete = labelsInLine.filter { it.kind != Kind.EXCLUDED }
                val candidatePriority = concrete.maxOfOrNull { priority(it.kind, invoice) }
                if (candidatePriority == null) {
                    valuesInFollowingLine.forEach { assignment[it] = Kind.EXCLUDED }
                } else valuesInFollowingLine.forEach { uncertain[it] = candidatePriority }
            }
        }
    }

    /**
     * Whether a date match spread over several rows is accepted: it spans at
     * most three rows and either has a label on its first row or a label-only
     * row directly above, or it is a day and month on one row with only the
     * year on the next.
     */
    private fun safeSplit(text: String, match: MatchResult, lines: List<Row>, labels: List<Field>, first: Int, last: Int): Boolean {
        // Matches covering more than three rows are never accepted.
        if (last - first > 2) return false
        // A label on the match's first row, or a labels-only row directly above it, is enough for
        // a two- or three-row match.
        if (labels.any { it.row == first || (it.row == first - 1 && labelsOnly(lines[it.row].value)) }) return true
        if (last != first + 1) return false
        // Without such a label, the first row must end right after the day, month and second
        // separator, and the next row must hold only the year.
        val head = text.substring(match.range.first, lines[first].end).trim()
        val tail = text.substring(lines[last].start, match.range.last + 1).trim()
        return Regex("""\d{1,2}$horizontal*[./-]$horizontal*\d{1,2}$horizontal*[./-]""").matches(head) &&
            Regex("""\d{4}|\d{2}""").matches(tail)
    }

    /**
     * Removes every label match and accepts the row when only spacing and the listed separators
     * remain, as in "Datum: | MHD".
     */
    private fun labelsOnly(value: String) = Regex("[\\s:|;.,-]*").matches(labels.replace(value, ""))

    /** Invoice labels rank highest on invoices, purchase labels otherwise; generic
     *  labels rank below both, unlabeled dates lower still and excluded ones last. */
    private fun priority(kind: Kind?, invoice: Boolean) = when (kind) {
        // On an invoice, INVOICE at 30 beats PURCHASE at 20; on a receipt the two swap.
        Kind.INVOICE -> if (invoice) 30 else 20
        Kind.PURCHASE -> if (invoice) 20 else 30
        Kind.GENERIC -> 10
        Kind.EXCLUDED -> -1
        // An unlabeled date scores 0: it loses to any labeled date but can still be returned when
        // nothing ranks higher.
        null -> 0
    }

    /** Splits the text into rows with their offsets in the text. */
    private fun rows(text: String): List<Row> {
        var start = 0
        // Splits on line feeds only, so a carriage return stays at the end of a row's value. For
        // "ab\ncd" the rows span 0 to 2 and 3 to 5.
        return text.split('\n').map { Row(start, start + it.length, it).also { row -> start = row.end + 1 } }
    }
    /**
     * Takes the last row starting at or before the offset, so a line feed at offset 2 in "ab\ncd"
     * belongs to row 0.
     */
    private fun rowAt(rows: List<Row>, offset: Int) = rows.indexOfLast { it.start <= offset }.coerceAtLeast(0)
    /**
     * Both ranges are inclusive, so sharing a single offset counts as overlapping.
     */
    private fun overlaps(a: IntRange, b: IntRange) = a.first <= b.last && b.first <= a.last
}
