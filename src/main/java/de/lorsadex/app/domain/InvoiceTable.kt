/*
 * Turns the text of a German invoice table into receipt lines and can then restate those lines as
 * gross amounts. The read function cuts the text at a card terminal heading and normalises the
 * spacing. It requires exactly one header line and parses every following row until a footer or
 * information line. Any row that fails, or whose total disagrees with quantity times unit price,
 * rejects the whole table. The function also looks for a net or gross price statement anywhere in
 * the kept text. The adopt function takes that preview and the invoice totals. It returns gross
 * lines unchanged, or spreads the stated VAT over net lines so the totals match to the cent.
 */
package de.lorsadex.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Conservative reader for the text rendering of German invoice tables with the columns Menge, VPE,
 * VP, Inhalt, Bezeichnung, Preis, Poswert and M. A row that does not parse, or whose amounts do not
 * agree, rejects the whole table.
 */
object InvoiceTable {
    /**
     * Accepts dot-grouped thousands with up to three comma decimals, such as "1.250,5". It also
     * accepts plain integers such as "3" and dot decimals with one or two places such as "2.5".
     */
    private const val QTY =
        """(?:[0-9]{1,3}(?:\.[0-9]{3})+|[0-9]+)(?:,[0-9]{1,3})?|[0-9]+\.[0-9]{1,2}"""
    private const val QTY_FRAGMENT = "(?:$QTY)"
    /**
     * Unit prices may carry two or three decimals, while AMOUNT allows line totals exactly two.
     */
    private const val PRICE_COMMA =
        """(?:(?:[0-9]{1,3}(?:\.[0-9]{3})+|[0-9]+),[0-9]{2,3}|[0-9]+\.[0-9]{2,3})"""
    private const val AMOUNT =
        """(?:(?:[0-9]{1,3}(?:\.[0-9]{3})+|[0-9]+),[0-9]{2}|[0-9]+\.[0-9]{2})"""
    private const val INTEGER = """(?:[0-9]{1,3}(?:\.[0-9]{3})+|[0-9]+)"""

    /**
     * An optional article-number label, or one stray glyph such as "|", may precede the column
     * names.
     */
    private val header = Regex(
        """^(?:(?:Art(?:ikel)?\.?[- ]*Nr\.?|Artikelnummer|[lI|])\s+)?""" +
            """Menge\s+VPE\s+VP\s+Inhalt\s+Bezeichnung\s+Preis\s+Poswert\s+M$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Groups are quantity (1), VPE (2), Inhalt amount (3) and unit (4), then the lazily matched
     * name (5), unit price (6), line total (7) and optional M code (8). A leading run of up to 13
     * digits and the VP letters are matched but not captured.
     */
    private val row = Regex(
        """^(?:[0-9]{1,13}\s+)?($QTY_FRAGMENT)\s+($QTY_FRAGMENT)\s+[A-Z]{1,5}\s+""" +
            """($QTY_FRAGMENT)\s*(kg|g|ml|cl|l|stk\.?|stück)\s+(.+?)\s+""" +
            """($PRICE_COMMA)\s+($AMOUNT)(?:\s+([A-Z0-9]{1,2}))?$""",
        RegexOption.IGNORE_CASE,
    )
    private val footer = Regex(
        """^(?:Netto(?:betrag|wert)?|MwSt|USt|Umsatzsteuer|Mehrwertsteuer|Brutto(?:betrag)?|""" +
            """Endbetrag|Rechnungsbetrag|Gesamt(?:betrag|summe)?|Summe|Zu\s+zahlen|Steuer)\b""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Rejoins a split decimal, so "1, 99" becomes "1,99".
     */
    private val decimalSpacing = Regex("""(?<=\d),[ \t\u00A0\u202F]+(?=\d)""")
    private val separator = Regex("""^[ \t*#_=+|\-─━═]{3,}$""")
    private val informationSection = Regex(
        """^(?:Information(?:en)?(?=$|[ :*#=\-])|TSE(?=$|[ :/#=\-])|Fiskal(?:daten|informationen)\b)""",
        RegexOption.IGNORE_CASE,
    )

    // Heading line of an appended card terminal receipt; reading stops there.
    private val terminalHeading = Regex(
        """^[ \t*#=._-]*(?:Termina[lI1]\s*beleg|Kartenzahlungs\s*beleg|Zahlungs\s*beleg)[ \t*#=._-]*$""",
        RegexOption.IGNORE_CASE,
    )
    // Stated price basis. A plain "Preis" is not accepted.
    private val netBasis = Regex(
        """\bNettopreise\b|\bPreise(?:\s+(?:sind|verstehen\s+sich))?\s*:?\s*(?:netto\b|""" +
            """(?:zzgl\.?|zuzüglich|zuzueglich|exkl\.?|exklusive|ohne)\s+""" +
            """(?:der\s+)?(?:MwSt|USt|Mehrwertsteuer|Umsatzsteuer)\b)""",
        RegexOption.IGNORE_CASE,
    )
    private val grossBasis = Regex(
        """\bBruttopreise\b|\bPreise(?:\s+(?:sind|verstehen\s+sich))?\s*:?\s*(?:brutto\b|""" +
            """(?:inkl\.?|incl\.?|inklusive|inclusive|einschlie(?:ß|ss)lich)\s+""" +
            """(?:der\s+)?(?:MwSt|USt|Mehrwertsteuer|Umsatzsteuer)\b)""",
        RegexOption.IGNORE_CASE,
    )

    fun read(text: String): InvoiceTablePreview? {
        // Only text before the terminal heading is read, so the appended receipt adds neither rows
        // nor a basis statement.
        val content = text.lineSequence().takeWhile { !terminalHeading.matches(it) }.joinToString("\n")
        val lines = content.lineSequence()
            .map {
                it.replace(decimalSpacing, ",")
                    .replace('\u00A0', ' ')
                    .replace('\u202F', ' ')
                    .trim()
                    .replace(Regex("""[ \t]+"""), " ")
            }
            .filter(String::isNotBlank)
            .toList()
        val candidates = lines.indices.filter { header.matches(lines[it]) }
        // Zero or several header lines both yield null.
        val headerIndex = candidates.singleOrNull() ?: return null

        val parsed = ArrayList<ReceiptLine>()
        val taxCodes = ArrayList<String?>()
        for (line in lines.drop(headerIndex + 1)) {
            if (separator.matches(line)) continue
            // Only a footer or an information line ends the table; any other unparsable line
            // before it returns null.
            if (footer.containsMatchIn(line) || informationSection.containsMatchIn(line)) break
            // Basis statements are evaluated over the whole document below.
            if (netBasis.containsMatchIn(line) || grossBasis.containsMatchIn(line)) continue
            val match = row.matchEntire(line) ?: return null
            val quantity = match.groupValues[1].decimal() ?: return null
            if (quantity <= BigDecimal.ZERO) return null
            // The comparison is numeric, so "1,0" passes. An unparsable value gives null, which is
            // not 0, and rejects the row.
            if (match.groupValues[2].decimal()?.compareTo(BigDecimal.ONE) != 0) return null
            val unitQuantity = match.groupValues[3].decimal() ?: return null
            if (unitQuantity <= BigDecimal.ZERO) return null
            val name = match.groupValues[5]
            if (name.none(Char::isLetter)) return null
            val unitPrice = match.groupValues[6].decimal(comma = true) ?: return null
            if (unitPrice <= BigDecimal.ZERO) return null
            val total = Money.parse(match.groupValues[7]) ?: return null
            if (total <= 0) return null
            // Quantity 3 at 1,299 gives 3.897, which is 389.7 cents and rounds half-up to 390, so
            // the row's Poswert must read 3,90.
            val expected = quantity.multiply(unitPrice).movePointRight(2)
                .setScale(0, RoundingMode.HALF_UP)
            if (expected.compareTo(BigDecimal.valueOf(total)) != 0) return null
            // The call longValueExact throws when the cents exceed a Long, and runCatching turns
            // that into null.
            val unitCents = runCatching {
                unitPrice.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
            }.getOrNull() ?: return null
            val unitQuantityValue = unitQuantity.toDouble()
            val quantityValue = quantity.toDouble()
            if (!unitQuantityValue.isFinite() || !quantityValue.isFinite()) return null
            parsed += ReceiptLine(
                name = name,
                quantity = quantityValue,
                totalCents = total,
                unitPriceCents = unitCents,
                packageAmount = unitQuantityValue,
                packageUnit = match.groupValues[4].lowercase().trimEnd('.').let { if (it == "stück") "stk" else it },
            )
            // Exactly one code, or null for a blank one, is added per parsed row, so taxCodes
            // stays index-aligned with parsed.
            taxCodes += match.groupValues[8].uppercase().ifBlank { null }
        }
        if (parsed.isEmpty()) return null
        // Fail closed if the sum of the line totals overflows.
        if (parsed.map { it.totalCents }.sumOf() == null) return null
        // The basis is UNKNOWN when both statements appear or neither does.
        val hasNet = netBasis.containsMatchIn(content)
        val hasGross = grossBasis.containsMatchIn(content)
        val basis = when {
            hasNet && !hasGross -> InvoicePriceBasis.NET
            hasGross && !hasNet -> InvoicePriceBasis.GROSS
            else -> InvoicePriceBasis.UNKNOWN
        }
        return InvoiceTablePreview(parsed, taxCodes, basis)
    }

    /**
     * When a comma is present, dots are grouping marks, so "1.234,5" becomes 1234.5. Outside comma
     * mode, "1.500" is read as 1500. With comma = true, "1.299" stays 1.299.
     */
    private fun String.decimal(comma: Boolean = false): BigDecimal? = runCatching {
        val normalized = when {
            contains(',') -> replace(".", "").replace(',', '.')
            !comma && Regex(INTEGER).matches(this) -> replace(".", "")
            else -> this
        }
        BigDecimal(normalized)
    }.getOrNull()

    /**
     * The call addExact throws on overflow, which yields null; an empty list sums to 0.
     */
    private fun List<Long>.sumOf(): Long? = runCatching { fold(0L, Math::addExact) }.getOrNull()

    /**
     * For net prices, distributes the stated invoice VAT over the preview lines. Gross previews are
     * returned unchanged when they match the gross total. Fuel or non-item lines, mixed or blank tax
     * codes and missing totals yield null.
     */
    fun adopt(
        preview: InvoiceTablePreview,
        basis: InvoicePriceBasis,
        netTotalCents: Long? = null,
        vatTotalCents: Long? = null,
        grossTotalCents: Long? = null,
    ): List<ReceiptLine>? {
        // Tax codes must pair one-to-one with lines.
        if (basis == InvoicePriceBasis.UNKNOWN || preview.lines.isEmpty() ||
            preview.taxCodes.size != preview.lines.size
        ) return null
        for (line in preview.lines) {
            if (line.name.isBlank() || !line.quantity.isFinite() || line.quantity <= 0.0 ||
                line.totalCents <= 0L || line.unitPriceCents < 0L ||
                line.kind != LineKind.ITEM || line.isFuel
            ) return null
        }
        val previewTotal = preview.lines.map { it.totalCents }.sumOf() ?: return null
        if (basis == InvoicePriceBasis.GROSS) {
            // Lines are returned as-is when no gross total is given or when it equals the preview
            // sum.
            return preview.lines.toList().takeIf { grossTotalCents == null || grossTotalCents == previewTotal }
        }
        val net = netTotalCents ?: return null
        val vat = vatTotalCents ?: return null
        val gross = grossTotalCents ?: return null
        // Net must equal the preview sum, and net plus VAT must equal gross without overflowing.
        if (net != previewTotal || net <= 0L || vat < 0L ||
            listOf(net, vat).sumOf() != gross
        ) return null

        // Without per-line VAT, all lines must carry the same non-blank tax code.
        if (preview.taxCodes.any { it.isNullOrBlank() } || preview.taxCodes.distinct().size != 1) return null

        // Largest-remainder allocation makes aggregate line VAT match the invoice statement exactly.
        val shares = preview.lines.map {
            BigDecimal.valueOf(vat).multiply(BigDecimal.valueOf(it.totalCents))
                .divideAndRemainder(BigDecimal.valueOf(net))
        }
        val vatShares = shares.map { it[0].longValueExact() }.toMutableList()
        val distributed = vatShares.sumOf() ?: return null
        val remainder = vat - distributed
        // Each floor loses less than one cent, so the leftover lies between 0 and the line count.
        if (remainder < 0L || remainder > preview.lines.size.toLong()) return null
        // The leftover cents go to the largest remainders, with ties going to the lower index. In
        // the example, 1 cent goes to the first line, giving 17 + 83 = 100.
        shares.indices.sortedWith(compareByDescending<Int> { shares[it][1] }.thenBy { it })
            .take(remainder.toInt()).forEach { vatShares[it] += 1L }
        val rebuilt = preview.lines.mapIndexed { index, line ->
            val lineTotal = listOf(line.totalCents, vatShares[index]).sumOf() ?: return null
            // Unit price is recomputed from the new line total and the quantity.
            val unitCents = runCatching {
                // The line total is divided by the quantity, which was already checked as finite
                // and above zero. The result is rounded half-up to whole cents.
                BigDecimal.valueOf(lineTotal).divide(
                    BigDecimal.valueOf(line.quantity), 0, RoundingMode.HALF_UP,
                ).longValueExact()
            }.getOrNull() ?: return null
            line.copy(unitPriceCents = unitCents, totalCents = lineTotal)
        }
        val rebuiltTotal = rebuilt.map { it.totalCents }.sumOf()
        // Any mismatch between the rebuilt sum and the stated gross returns null rather than
        // returning lines that disagree with the invoice.
        if (rebuiltTotal == null || rebuiltTotal != gross) return null
        return rebuilt
    }
}
