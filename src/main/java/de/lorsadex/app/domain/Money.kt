/*
 * Parses euro amounts written in German or English notation into signed cents, and formats cents
 * back with a comma as the decimal separator.
 */
package de.lorsadex.app.domain

import java.math.BigDecimal

object Money {
    fun parse(text: String): Long? {
        // Unicode minus and en dash become a hyphen. The currency and all spaces, including
        // no-break spaces, are removed.
        val normalized = text.trim()
            .replace('\u2212', '-')
            .replace('\u2013', '-')
            .replace(Regex("""(?i)EUR|€"""), "")
            .replace(Regex("[\\s\\u00a0\\u202f]"), "")
        if (normalized.isEmpty()) return null

        var negative = false
        var value = normalized
        // Accounting-style parentheses mark a negative amount.
        if (value.startsWith('(') && value.endsWith(')')) {
            negative = true
            value = value.substring(1, value.length - 1)
        }
        if (value.startsWith('-')) {
            // A second negative marker, such as "(-5)", is rejected.
            if (negative) return null
            negative = true
            value = value.drop(1)
        } else if (value.startsWith('+')) {
            value = value.drop(1)
        }
        // Accepts a trailing minus, as in "12,50-".
        if (value.endsWith('-')) {
            if (negative) return null
            negative = true
            value = value.dropLast(1)
        }
        if (!value.matches(Regex("""[0-9]+(?:[.,][0-9]+)*"""))) return null

        val lastComma = value.lastIndexOf(',')
        val lastDot = value.lastIndexOf('.')
        // If both separators are present, the later one is the decimal. A lone dot counts as
        // decimal only when one or two digits follow it, so "1.234" is read as 1234 euros.
        val decimal = when {
            lastComma >= 0 && lastDot >= 0 -> if (lastComma > lastDot) ',' else '.'
            lastComma >= 0 -> ','
            lastDot >= 0 -> if (value.length - lastDot - 1 in 1..2) '.' else null
            else -> null
        }

        val canonical = if (decimal != null) {
            val parts = value.split(decimal)
            // The fraction must have one or two digits, so "1,234" gives null.
            if (parts.size != 2 || parts[1].length !in 1..2) return null
            val group = if (decimal == ',') '.' else ','
            // Grouping separators must split the digits into groups of three; for example
            // "1.234,5" becomes "1234.5", which is 123450 cents.
            if (parts[0].contains(group) && !parts[0].matches(Regex("""[0-9]{1,3}(?:\$group[0-9]{3})+"""))) return null
            parts[0].replace(group.toString(), "") + "." + parts[1]
        } else {
            if (value.contains('.') && !value.matches(Regex("""[0-9]{1,3}(?:\.[0-9]{3})+"""))) return null
            value.replace(".", "")
        }

        // An amount that does not fit in a Long gives null.
        return runCatching {
            BigDecimal(canonical).let { if (negative) it.negate() else it }
                .movePointRight(2).longValueExact()
        }.getOrNull()
    }

    fun format(cents: Long): String = "${edit(cents)} €"

    /**
     * For example -150 gives "-1,50".
     */
    fun edit(cents: Long): String =
        BigDecimal.valueOf(cents, 2).toPlainString().replace('.', ',')
}
