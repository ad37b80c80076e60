/*
 * Converts fuel prices between text and whole thousandths of a euro per litre.
 */
package de.lorsadex.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

object FuelPrice {
    fun parse(text: String): Long? {
        // Strips a trailing "€/l" or "EUR/l" unit, ignoring case.
        val value = text.trim().replace(Regex("""(?i)(?:€|EUR)\s*/\s*l$"""), "").trim()
        if (!value.matches(Regex("""[0-9]+(?:[.,][0-9]{1,3})?"""))) return null
        // "1,799" gives 1799 and "1,8" gives 1800. Zero and overflow both give null.
        return runCatching {
            BigDecimal(value.replace(',', '.'))
                .movePointRight(3)
                .longValueExact()
                .takeIf { it > 0 }
        }.getOrNull()
    }

    fun edit(millis: Long): String =
        BigDecimal.valueOf(millis, 3).toPlainString().replace('.', ',')

    fun format(millis: Long): String = "${edit(millis)} €/l"

    /**
     * Reads the thousandths value as tenths of a cent and rounds half up; for example 1799 gives
     * 180 cents.
     */
    fun toCents(millis: Long): Long =
        BigDecimal.valueOf(millis, 1).setScale(0, RoundingMode.HALF_UP).longValueExact()
}
