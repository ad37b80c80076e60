package de.lorsadex.app.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import kotlin.math.abs

/**
 * Best-effort parser for printed receipt text. The unparsed text stays
 * available as [Receipt.rawText].
 */
object ReceiptParser {

    private val trailingPrice = Regex(
        "(?<![\\d.,])([-+]?\\d[\\d.]*[,.]\\d{2}-?)\\s*(?:€|EUR)?\\s*(?:[A-D]|[12])?\\s*\\*?$",
        RegexOption.IGNORE_CASE,
    )
    private val totalLabel = Regex(
        "^(?:SUMME|GESAMT(?:SUMME|BETRAG)?|TOTAL|ENDSUMME|ZU\\s+ZAHLEN)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val ignoredLabel = Regex(
        "^(?:ZWISCHENSUMME|BAR(?:ZAHLUNG)?|EC(?:[- ]?KARTE)?|KARTEN?ZAHLUNG|" +
            "KARTE|KREDITKARTE|GIROCARD|VISA|MASTERCARD|MAESTRO|PAYPAL|" +
            "GEGEBEN|RÜCKGELD|RUECKGELD|WECHSELGELD|ZAHLBETRAG|" +
            "BEZAHLT|BON[- ]?(?:NR|NUMMER)|BELEG[- ]?(?:NR|NUMMER)|" +
            "KASSENBON|KAUFBELEG|KUNDENBELEG|DUPLIKAT|KOPIE|" +
            "KASSE|BEDIENER|TRANSAKTION|TSE|" +
            "UST|U\\.ST|MWST|NETTO|BRUTTO|STEUER|" +
            "ENTHALTENE|GESPART|SIE\\s+SPAREN|IHR\\s+VORTEIL|" +
            "RABATTSUMME|RABATT\\s+GESAMT|SUMME\\s+(?:RABATT|PFAND)|POSTEN)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val discountLabel = Regex("RABATT|COUPON|GUTSCHEIN|NACHLASS|SPARVORTEIL", RegexOption.IGNORE_CASE)
    private val depositLabel = Regex("PFAND|LEERGUT", RegexOption.IGNORE_CASE)
    private val chargeLabel = Regex("C[O0][2\u2082]\\s*[- ]?Abgabe|Energiekostenzuschlag", RegexOption.IGNORE_CASE)
    private val scaleRecord = Regex(
        "^(?:Waage|Tara|Wiegung)\\b.*|^\\d+(?:[,.]\\d{1,3})?\\s*kg\\s*[x*×]\\s*\\d+[,.]\\d{2}\\s*(?:€|EUR)?\\s*/\\s*kg$", RegexOption.IGNORE_CASE,
    )
    private val taxTableRow = Regex(
        "^(?:[A-D12]\\s*[:=]?\\s*)?\\d{1,2}(?:[,.]\\d{1,2})?\\s*%(?:\\s+[-+]?\\d[\\d.]*[,.]\\d{2}){1,3}(?:\\s*(?:€|EUR))?$",
        RegexOption.IGNORE_CASE,
    )
    private val quantityPrice = Regex(
        "(?<![\\d.,])(\\d+(?:[,.]\\d{1,3})?)\\s*(?:Stk\\.?|St\\.?)?\\s*[x*×]\\s*(\\d+[,.]\\d{2})(?:\\s*(?:€|EUR))?", RegexOption.IGNORE_CASE,
    )
    private val priceThenQuantity = Regex(
        "(?<![\\d.,])(\\d+[,.]\\d{2})\\s*(?:€|EUR)?\\s*[x*×]\\s*(\\d+)(?![\\d.,])", RegexOption.IGNORE_CASE,
    )
    private val currencyColumn = Regex("(?:EUR|€|Euro)", RegexOption.IGNORE_CASE)
    private val postenMetadata = Regex("^Posten(?=$|[\\s:\\d])", RegexOption.IGNORE_CASE)
    // The same "2 x 1,19" as quantityPrice, matched as a whole row.
    private val quantityDetail = Regex(
        quantityPrice.pattern, RegexOption.IGNORE_CASE,
    )
    private val measuredAmount = Regex(
        "(\\d+(?:[,.]\\d{1,3})?)\\s*(kg|g|ml|l)", RegexOption.IGNORE_CASE,
    )
    private val weightedPrice = Regex(
        "(?<![\\d.,])(\\d+(?:[,.]\\d{1,3})?)\\s*(kg|l)\\s*[x*×]\\s*(\\d+[,.]\\d{2})(?:\\s*(?:€|EUR)?\\s*/\\s*(?:kg|l))?", RegexOption.IGNORE_CASE,
    )
    private val leadingQuantity = Regex(
        "^(\\d{1,3})\\s*[x*×]\\s*(?=\\p{L})", RegexOption.IGNORE_CASE,
    )
    private val multipackSize = Regex(
        "(?<![\\d.,])(\\d+)\\s*[x*×]\\s*(\\d+(?:[,.]\\d{1,3})?)\\s*(kg|g|ml|cl|l)(?!\\p{L})", RegexOption.IGNORE_CASE,
    )
    private val packageSize = Regex(
        "(?<![\\d.,])(\\d+(?:[,.]\\d{1,3})?)\\s*(kg|g|ml|cl|l|stk\\.?|stück)(?!\\p{L})", RegexOption.IGNORE_CASE,
    )
    private val germanDate = Regex(
        "(?<!\\d)\\d{1,2}\\.\\d{1,2}\\.(?:\\d{4}|\\d{2})(?!\\d)"
    )
    private val isoDate = Regex(
        "(?<!\\d)\\d{4}-\\d{2}-\\d{2}(?!\\d)"
    )
    private val fuelGrade = Regex(
        "\\b(Super(?:\\s*(?:Plus|E\\s*5|E\\s*10|95|98))?|(?:Premium\\s*)?Diesel|V-Power(?:\\s*(?:Diesel|Racing))?|Ultimate(?:\\s*(?:Diesel|102))?|Autogas|LPG)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val fuelVolume = Regex(
        "(?<![\\d.,])(\\d+(?:[,.]\\d{1,3})?)\\s*(?:l|ltr\\.?|Liter)(?!\\p{L})",
        RegexOption.IGNORE_CASE,
    )
    private val fuelVolumeLabel = Regex(
        "^(?:Menge(?:\\s+(?:in\\s+)?(?:Liter|l))?|Litermenge|Liter)\\s*[:=]?\\s*(\\d+(?:[,.]\\d{1,3})?)(?![\\d.,])",
        RegexOption.IGNORE_CASE,
    )
    private val fuelPricePatterns = listOf(
        "(?<![\\d.,])(\\d+(?:[,.]\\d{1,3})?)\\s*(?:€|EUR|Euro)\\s*/\\s*(?:l|ltr|Liter)\\b",
        "(?:[x×*à@]|\\bje|\\bpro)\\s*(\\d+(?:[,.]\\d{1,3})?)(?![\\d.,])",
        "\\b(?:Literpreis|Einzelpreis|Preis(?:\\s*/\\s*(?:l|Liter))?)\\s*[:=]?\\s*(\\d+(?:[,.]\\d{1,3})?)(?![\\d.,])",
        "(?<![\\d.,])(\\d+(?:[,.]\\d{1,3})?)\\s*/\\s*(?:l|ltr|Liter)\\b",
    ).map { Regex(it, RegexOption.IGNORE_CASE) }
    private val fuelThreeDecimals = Regex("(?<![\\d.,])(\\d+[,.]\\d{3})(?![\\d.,])")
    private val fuelPumpPrefix = Regex(
        "^(?:Zapfs(?:äu|aeu)le|Zapfpunkt|S(?:äu|aeu)le|Pumpe)\\s*(?:Nr\\.?)?\\s*[:#]?\\s*\\d{1,2}(?![\\d.,])",
        RegexOption.IGNORE_CASE,
    )
    private val ambiguousFuelVolumeUnit = Regex(
        "(?<![\\d.,])(\\d+[,.]\\d{2,3})(?:\\s*[I|]|\\s+1)(?=\\s|$)"
    )
    private val ambiguousFuelPriceUnit = Regex(
        "(?<![\\d.,])(\\d+[,.]\\d{3})\\s*(?:€|EUR)\\s*/\\s*[1I|](?![\\d\\p{L}])",
        RegexOption.IGNORE_CASE,
    )
    private val explicitLitrePrice = Regex(
        "(?:EUR|€)\\s*/\\s*(?:Liter|l)\\b|\\bLiterpreis\\b|\\bPreis\\s*/\\s*(?:Liter|l)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val fuelDetailWords = Regex(
        "\\b(?:Literpreis|Litermenge|Einzelpreis|Menge|Betrag|Preis|Zapfsäule|Zapfsaeule|Zapfpunkt|Säule|Saeule|Pumpe|Nr|EUR|Euro|Liter|ltr|l|x|a|à|á|je|pro|in)\\b",
        RegexOption.IGNORE_CASE,
    )

    private data class FuelNumber(val row: Int, val range: IntRange, val value: BigDecimal)

    private data class Quantity(val amount: Double, val unitPrice: Long) {

        fun matches(total: Long) = abs(amount * unitPrice - total) <= 1.0

    }

    private data class FuelPurchases(
        val linesByRow: Map<Int, ReceiptLine>,
        val consumedRows: Set<Int>,
    )

    private data class NormalizedFuelDetail(
        val text: String,
        val ambiguousVolumeUnit: Boolean,
    )

    private val markets = listOf(
        "REWE" to "REWE",
        "LIDL" to "Lidl",
        "ALDI(?:\\s+(?:NORD|SÜD|SUED))?" to "ALDI",
        "EDEKA" to "EDEKA",
        "KAUFLAND" to "Kaufland",
        "NETTO" to "Netto",
        "PENNY" to "Penny",
        "ROSSMANN" to "Rossmann",
        "TEGUT" to "tegut",
        "GLOBUS" to "Globus",
        "NORMA" to "Norma",
        "MÜLLER|MUELLER" to "Müller",
        "ARAL" to "Aral",
    ).map { (pattern, name) -> Regex("\\b(?:" + pattern + ")\\b", RegexOption.IGNORE_CASE) to name }

    fun parse(text: String, imagePath: String? = null): Receipt {
        val shoppingText = ReceiptDocuments.shoppingText(text)

        InvoiceParser.parse(shoppingText, imagePath)?.let { return it.copy(rawText = text) }

        val rows = shoppingText.lineSequence()
            .map(::normalize)
            .filter { it.isNotBlank() }
            .toList()
        val lines = mutableListOf<ReceiptLine>()
        val market = findMarket(rows)
        val fuelPurchases = findFuelPurchases(rows)
        var previousItemRow = -2
        var quantityRow = -1
        var pendingName: String? = null
        var pendingQuantity: Quantity? = null
        var totalCents: Long? = null
        var totalColumn = false
        var valuesAfterTotal = -2

        rows.forEachIndexed { index, row ->
            val withoutWeightInfo = row.trimStart(*charArrayOf(' ', '*'))
            val price = trailingPrice.find(withoutWeightInfo)
            val amount = priceOf(withoutWeightInfo)
            val label = totalLabel.find(withoutWeightInfo)

            when {
                index == valuesAfterTotal + 1 && amount != null &&
                    price != null && withoutWeightInfo.substring(0, price.range.first).isBlank() -> {
                    // Layouts with detached amount columns report labels and values
                    // separately. Treat a row containing only a monetary value
                    // directly below the total label as the total itself.
                    totalCents = amount
                    totalColumn = true
                }
                label != null && !ignoredLabel.containsMatchIn(withoutWeightInfo) -> {
                    val columnSeparator = withoutWeightInfo
                        .substring(label.range.last + 1, price?.range?.first ?: withoutWeightInfo.length)
                        .replace(Regex("[^\\p{L}]"), "")
                        .uppercase()
                    if (columnSeparator in setOf("", "EUR", "INEUR", "BRUTTO", "EURBRUTTO")) {
                        if (amount != null) {
                            totalCents = amount
                            totalColumn = true
                        } else {
                            valuesAfterTotal = index
                        }
                        pendingName = null
                        pendingQuantity = null
                    }
                }
                ignoredLabel.containsMatchIn(withoutWeightInfo) ||
                    postenMetadata.containsMatchIn(withoutWeightInfo) ||
                    taxTableRow.matches(withoutWeightInfo) ||
                    scaleRecord.matches(withoutWeightInfo) || totalColumn -> {
                    pendingName = null
                    pendingQuantity = null
                }
                currencyColumn.matches(withoutWeightInfo) -> Unit
                index in fuelPurchases.consumedRows -> {
                    fuelPurchases.linesByRow[index]?.let { lines += it }
                    pendingName = null
                    pendingQuantity = null
                }
                quantityDetail.matches(withoutWeightInfo) -> {
                    val match = quantityDetail.matchEntire(withoutWeightInfo)!!
                    val amount = number(match.groupValues[1])
                    val unitPrice = Money.parse(match.groupValues[2])
                    if (amount != null && amount > 0 && unitPrice != null) {
                        val quantity = Quantity(amount, unitPrice)
                        pendingQuantity = quantity
                        val previous = lines.lastOrNull()
                        val nextPrice = rows.getOrNull(index + 1)
                            ?.takeIf { row ->
                                !totalLabel.containsMatchIn(row) &&
                                    !ignoredLabel.containsMatchIn(row) &&
                                    !taxTableRow.matches(row)
                            }
                            ?.let(::priceOf)
                        // A quantity detail explains the item directly above it,
                        // unless the next row's price matches it instead.
                        val quantityMatchesPreviousItem = previous != null && !previous.isFuel &&
                            previousItemRow == index - 1 &&
                            quantity.matches(previous.totalCents)
                        val quantityMatchesNextPrice = nextPrice?.let(quantity::matches) == true
                        if (quantityMatchesPreviousItem && !quantityMatchesNextPrice) {
                            lines[lines.lastIndex] = previous.copy(quantity = amount, unitPriceCents = unitPrice)
                            pendingQuantity = null
                        } else if (quantityMatchesPreviousItem && quantityMatchesNextPrice) {
                            pendingQuantity = null
                        }
                        quantityRow = index
                    }
                }
                amount == null || price == null -> {
                    pendingName = if (isPossibleArticleName(withoutWeightInfo, market)) withoutWeightInfo else null
                }
                else -> {
                    val raw = withoutWeightInfo.substring(0, price.range.first).trim(*charArrayOf(' ', '*'))
                    var name = raw
                    var quantity = 1.0
                    var packSize: Double? = null
                    var quantityUnit: String? = null
                    var unitPrice: Long? = null

                    measuredAmount.matchEntire(name)?.let { match ->
                        val previous = pendingName
                        if (previous != null) {
                            quantity = number(match.groupValues[1]) ?: 0.0
                            packSize = 1.0
                            quantityUnit = match.groupValues[2].lowercase()
                            name = previous
                        }
                    }

                    val multipackMatch = multipackSize.find(name)
                    multipackMatch?.let { match ->
                        val packs = number(match.groupValues[1])
                        val singleSize = number(match.groupValues[2])
                        if (packs != null && singleSize != null && packs > 0 && singleSize > 0) {
                            val multipackQuantity = packs * singleSize
                            if (multipackQuantity.isFinite()) {
                                packSize = multipackQuantity
                                quantityUnit = match.groupValues[3].lowercase()
                            }
                        }
                    }
                    // Price patterns are searched without the multipack text,
                    // while the name keeps it.
                    val searchText = if (multipackMatch != null) name.removeRange(multipackMatch.range) else name

                    val weightMatch = weightedPrice.find(searchText)
                    val quantityMatch = quantityPrice.find(searchText)
                    val priceQuantityMatch = priceThenQuantity.find(searchText)
                    val implausibleCompactQuantity = priceQuantityMatch?.let { match ->
                        val unitPrice = Money.parse(match.groupValues[1])
                        val compactQuantity = number(match.groupValues[2])
                        unitPrice == null || compactQuantity == null || compactQuantity <= 0 ||
                            BigDecimal.valueOf(unitPrice).multiply(BigDecimal.valueOf(compactQuantity))
                                .setScale(0, RoundingMode.HALF_UP).abs()
                                .subtract(BigDecimal.valueOf(amount).abs()).abs() > BigDecimal.ONE
                    } != false
                    when {
                        priceQuantityMatch != null && !implausibleCompactQuantity -> {
                            quantity = number(priceQuantityMatch.groupValues[2])!!
                            unitPrice = Money.parse(priceQuantityMatch.groupValues[1])!!
                            name = name.replace(priceQuantityMatch.value, "").trim()
                        }
                        weightMatch != null -> {
                            quantity = number(weightMatch.groupValues[1]) ?: 1.0
                            unitPrice = Money.parse(weightMatch.groupValues[3])
                            packSize = 1.0
                            quantityUnit = weightMatch.groupValues[2].lowercase()
                            name = name.replace(weightMatch.value, "").trim()
                        }
                        quantityMatch != null -> {
                            quantity = number(quantityMatch.groupValues[1]) ?: 1.0
                            unitPrice = Money.parse(quantityMatch.groupValues[2])
                            name = name.replace(quantityMatch.value, "").trim()
                        }
                        leadingQuantity.containsMatchIn(searchText) -> {
                            val leadingMatch = leadingQuantity.find(searchText)!!
                            quantity = number(leadingMatch.groupValues[1]) ?: 1.0
                            name = name.replaceFirst(leadingMatch.value, "").trim()
                        }
                        index - quantityRow in 1..2 && pendingQuantity?.matches(amount) == true -> {
                            quantity = pendingQuantity!!.amount
                            unitPrice = pendingQuantity!!.unitPrice
                        }
                    }
                    pendingQuantity = null

                    if (name.isBlank()) name = pendingName.orEmpty()
                    pendingName = null
                    if (name.none { it.isLetter() } || quantity.isInfinite() || quantity.isNaN() || quantity <= 0) {
                        return@forEachIndexed
                    }

                    if (packSize == null) {
                        packageSize.find(name)?.let { match ->
                            number(match.groupValues[1])?.let { packageAmount ->
                                if (packageAmount > 0) {
                                    val unit = match.groupValues[2].lowercase().trimEnd(*charArrayOf('.'))
                                    quantityUnit = if (unit == "stück") "stk" else unit
                                    packSize = packageAmount
                                }
                            }
                        }
                    }
                    val type = when {
                        depositLabel.containsMatchIn(name) -> LineKind.DEPOSIT
                        discountLabel.containsMatchIn(name) || amount < 0 -> LineKind.DISCOUNT
                        chargeLabel.containsMatchIn(name) -> LineKind.CHARGE
                        else -> LineKind.ITEM
                    }
                    val signedAmount = if (type == LineKind.DISCOUNT && amount > 0) -amount else amount

                    val effectiveUnitPrice = unitPrice ?: try {
                        BigDecimal.valueOf(signedAmount)
                            .divide(BigDecimal.valueOf(quantity), 0, RoundingMode.HALF_UP)
                            .longValueExact()
                    } catch (e: Throwable) {
                        signedAmount
                    }

                    val cleaned = name
                        .replace(Regex("^[*#\\s]+|[*#\\s]+$"), "")
                        .replace(Regex("\\s+"), " ")
                    lines += ReceiptLine(
                        name = cleaned,
                        quantity = quantity,
                        unitPriceCents = if (type == LineKind.DISCOUNT && effectiveUnitPrice > 0) {
                            -effectiveUnitPrice
                        } else {
                            effectiveUnitPrice
                        },
                        totalCents = signedAmount,
                        kind = type,
                        packageAmount = packSize,
                        packageUnit = quantityUnit,
                    )
                    previousItemRow = index
                }
            }
        }

        val receiptDate = ReceiptDates.find(shoppingText).date?.toString() ?: LocalDate.now().toString()
        val parsed = Receipt(
            market = market,
            date = receiptDate,
            lines = lines,
            declaredTotalCents = totalCents,
            imagePath = imagePath,
            rawText = text,
        )
        if (ReceiptDocuments.isPaymentOnly(text)) {
            return parsed.copy(lines = emptyList(), declaredTotalCents = null)
        }
        val accounting = ReceiptTaxes.find(
            shoppingText,
            totalCents ?: parsed.totalCents.takeIf { lines.isNotEmpty() },
        )
        return Categorization.apply(
            parsed.copy(
                netTotalCents = accounting?.netCents,
                vatTotalCents = accounting?.vatCents,
            )
        )
    }

    private fun normalize(value: String) = value.trim()
        .replace('\u00a0', ' ')
        .replace('\u202f', ' ')
        .replace('\u2212', '-')
        .replace('\u2013', '-')

    private fun findFuelPurchases(rows: List<String>): FuelPurchases {
        val sourceRows = mutableSetOf<Int>()
        val lines = mutableMapOf<Int, ReceiptLine>()

        rows.indices.forEach rowLoop@{ grade ->
            if (grade in sourceRows) return@rowLoop
            val gradeRow = rows[grade].trimStart(*charArrayOf(' ', '*'))
            if (totalLabel.containsMatchIn(gradeRow) && !ignoredLabel.containsMatchIn(gradeRow)) {
                return FuelPurchases(lines, sourceRows)
            }
            val gradeMatch = fuelGrade.find(gradeRow) ?: return@rowLoop
            val firstDetail = normalizeFuelDetail(
                gradeRow.substring(gradeMatch.range.last + 1).trim(*charArrayOf(' ', '*', ':'))
            )
            if (!isFuelDetail(firstDetail.text)) return@rowLoop

            val details = mutableListOf<Pair<Int, String>>(grade to firstDetail.text)
            var ambiguousVolumeUnit = firstDetail.ambiguousVolumeUnit
            // Following rows that only hold fuel details belong to the same purchase.
            for (index in (grade + 1) until minOf(rows.size, grade + 7)) {
                val row = rows[index].trimStart(*charArrayOf(' ', '*'))
                if (fuelGrade.containsMatchIn(row) ||
                    totalLabel.containsMatchIn(row) ||
                    ignoredLabel.containsMatchIn(row) ||
                    taxTableRow.matches(row)
                ) break
                val normalized = normalizeFuelDetail(row)
                if (!isFuelDetail(normalized.text)) break
                details += index to normalized.text
                ambiguousVolumeUnit = ambiguousVolumeUnit || normalized.ambiguousVolumeUnit
            }

            sourceRows += details.map { it.first }
            if (details.any { Regex("(?:^|\\s)-\\s*\\d|\\d-(?:\\s|$)").containsMatchIn(it.second) }) return@rowLoop

            val volumes = mutableListOf<FuelNumber>()
            val unitPrices = mutableListOf<FuelNumber>()
            details.forEach { (row, detail) ->
                (fuelVolume.findAll(detail) + fuelVolumeLabel.findAll(detail))
                    .forEach { match ->
                        val range = match.groups[1]!!.range
                        parseDecimal(detail.substring(range))
                            ?.takeIf { it.signum() > 0 }
                            ?.let { volumes += FuelNumber(row, range, it) }
                    }
                fuelPricePatterns.forEachIndexed { style, pattern ->
                    pattern.findAll(detail).forEach { match ->
                        if (style == 1 &&
                            Regex("(?i)(?:€|EUR)$").containsMatchIn(
                                detail.substring(0, match.range.first).trimEnd()
                            )
                        ) return@forEach
                        val range = match.groups[1]!!.range
                        FuelPrice.parse(detail.substring(range))
                            ?.let { unitPrices += FuelNumber(row, range, BigDecimal.valueOf(it, 3)) }
                    }
                }
            }
            val detectedVolumes = volumes.map { it.value.stripTrailingZeros() }.distinct()
            if (detectedVolumes.size != 1) return@rowLoop
            val volume = detectedVolumes.single()
            val litres = volume.toDouble()
            if (litres.isInfinite() || litres.isNaN() || litres <= 0) return@rowLoop

            details.forEach { (row, detail) ->
                fuelThreeDecimals.findAll(detail).forEach { match ->
                    val range = match.groups[1]!!.range
                    // Numbers already taken as a volume are not prices.
                    if (volumes.any { it.row == row && it.range.overlaps(range) }) return@forEach
                    FuelPrice.parse(detail.substring(range))
                        ?.let { unitPrices += FuelNumber(row, range, BigDecimal.valueOf(it, 3)) }
                }
            }
            val detectedPrices = unitPrices.map { it.value.stripTrailingZeros() }.distinct()
            var unitPriceMilliCents: Long? = detectedPrices.singleOrNull()?.movePointRight(3)?.longValueExact()

            // Only accept totals that are not part of a volume or price.
            val totals = details
                .mapNotNull { (row, detail) ->
                    val total = trailingPrice.find(detail) ?: return@mapNotNull null
                    val range = total.groups[1]!!.range
                    if ((volumes + unitPrices).any { it.row == row && it.range.overlaps(range) }) {
                        null
                    } else {
                        Money.parse(total.groups[1]!!.value)?.takeIf { it > 0 }
                    }
                }
                .distinct()
            if (totals.size != 1) return@rowLoop
            val totalCents = totals.single()
            val expected = unitPriceMilliCents?.let {
                volume.multiply(BigDecimal.valueOf(it, 3))
                    .movePointRight(2).setScale(0, RoundingMode.HALF_UP)
            }
            if (expected == null || expected.subtract(BigDecimal.valueOf(totalCents)).abs() > BigDecimal.valueOf(2)) {
                unitPriceMilliCents = null
            }
            // Without a unit price that fits the total and an explicit EUR/l
            // label, litres and EUR/l cannot be told apart.
            if (ambiguousVolumeUnit) {
                val hasValidatedUnitPrice = unitPriceMilliCents != null
                val hasExplicitPriceUnit = details.any { explicitLitrePrice.containsMatchIn(it.second) }
                if (!hasValidatedUnitPrice || details.isEmpty() || !hasExplicitPriceUnit) return@rowLoop
            }

            val unitPrice = unitPriceMilliCents?.let(FuelPrice::toCents)
                ?: try {
                    BigDecimal.valueOf(totalCents).divide(volume, 0, RoundingMode.HALF_UP)
                        .longValueExact()
                } catch (e: Throwable) {
                    0L
                }
            lines[grade] = ReceiptLine(
                name = gradeMatch.groupValues[1].replace(Regex("\\s+"), " "),
                quantity = litres,
                unitPriceCents = unitPrice,
                totalCents = totalCents,
                kind = LineKind.ITEM,
                packageAmount = 1.0,
                packageUnit = "l",
                isFuel = true,
                unitPriceMillis = unitPriceMilliCents,
            )
        }

        return FuelPurchases(lines, sourceRows)
    }

    private fun isFuelDetail(value: String): Boolean {
        val withoutKnownWords = value
            .replace(Regex("[/:=*×€()]|(?<=\\d)(?=\\p{L})|(?<=\\p{L})(?=\\d)"), " ")
            .replace(fuelDetailWords, "")
            .replace(Regex("[-+]?\\d+(?:[.,]\\d+)*"), "")
        return withoutKnownWords.replace(Regex("[\\s.,;%+-]"), "").isBlank()
    }

    private fun normalizeFuelDetail(value: String): NormalizedFuelDetail {
        var detail = value.trimStart(*charArrayOf(' ', '*', ':')).trimEnd(*charArrayOf(' ', '*'))
        fuelPumpPrefix.find(detail)?.let { detail = detail.substring(it.range.last + 1).trimStart() }

        detail = detail.replace(ambiguousFuelPriceUnit) { "${it.groupValues[1]} EUR/l" }
        var ambiguousVolumeUnit = false
        detail = detail.replace(ambiguousFuelVolumeUnit) {
            ambiguousVolumeUnit = true
            "${it.groupValues[1]} l"
        }
        return NormalizedFuelDetail(detail, ambiguousVolumeUnit)
    }

    private fun parseDecimal(value: String): BigDecimal? = try {
        BigDecimal(value.replace(',', '.'))
    } catch (e: Throwable) {
        null
    }

    private fun IntRange.overlaps(other: IntRange) = first <= other.last && other.first <= last

    private fun findMarket(rows: List<String>): String {
        val headerRows = rows.take(12).takeWhile {
            trailingPrice.find(it) == null && !totalLabel.containsMatchIn(it)
        }
        val header = headerRows.joinToString(" ")
        if (Regex("\\bHerkules\\b", RegexOption.IGNORE_CASE).containsMatchIn(header)) {
            return if (Regex("Bau\\s*(?:&|\\+|und)\\s*Garten", RegexOption.IGNORE_CASE)
                    .containsMatchIn(header)
            ) "Herkules Bau & Garten" else "Herkules"
        }
        for (row in headerRows) {
            markets.firstOrNull { (pattern, _) -> pattern.containsMatchIn(row) }
                ?.let { return it.second }
        }
        return headerRows.firstOrNull { isPossibleArticleName(it, "") }.orEmpty()
    }

    private fun isPossibleArticleName(row: String, market: String): Boolean {
        if (row.none { it.isLetter() }) return false
        return row.length >= 2 &&
            row != market &&
            !ignoredLabel.containsMatchIn(row) &&
            !postenMetadata.containsMatchIn(row) &&
            !totalLabel.containsMatchIn(row) &&
            !currencyColumn.matches(row) &&
            !Regex("(?i)\\b(?:str(?:aße|asse|\\.)|straße|strasse|telefon|tel|www|http|datum|uhr|filiale|willkommen|vielen\\s+dank)\\b")
                .containsMatchIn(row) &&
            germanDate.find(row) == null && isoDate.find(row) == null
    }

    private fun number(value: String) = value.replace(',', '.').toDoubleOrNull()
        ?.takeIf { it.isFinite() }

    private fun priceOf(text: String) = trailingPrice.find(text)?.groupValues?.get(1)?.let(Money::parse)
}
