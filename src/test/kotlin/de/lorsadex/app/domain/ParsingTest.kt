/*
 * Feeds the parsers text as OCR would give it and checks what they read: an oil invoice turned
 * into gross lines with its tax figures, till receipts with quantities, weights, packages and
 * fuel, and the date, tax and fuel-price helpers on their own. One test alters the shared invoice
 * text to break its net sum.
 */
package de.lorsadex.app.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ParsingTest {
    /**
     * The two lines' net amounts, 2.955,00 and 45,00, add up to Nettobetrag 3.000,00, and 570,00
     * VAT brings them to 3.570,00.
     */
    private val oilInvoice = """
        Schmidt Energie GmbH
        Rechnung Nr. 4711
        Rechnungsdatum: 05.03.2024
        Lieferdatum: 01.03.2024
        Menge Bezeichnung Einzelpreis Gesamtpreis
        Heizöl EL 3.000 Liter 98,50 2.955,00 A
        Heizöl Qualitätszuschlag 3.000 l 1,50 45,00 A
        Nettobetrag 3.000,00
        MwSt-Betrag 570,00
        Rechnungsbetrag 3.570,00
    """.trimIndent()

    @Test
    fun invoiceTextBecomesGrossLinesWithTaxes() {
        val receipt = ReceiptParser.parse(oilInvoice)
        assertEquals("Schmidt Energie GmbH", receipt.market)
        assertEquals("2024-03-05", receipt.date)
        assertEquals(357_000L, receipt.declaredTotalCents)
        assertEquals(300_000L, receipt.netTotalCents)
        assertEquals(57_000L, receipt.vatTotalCents)
        assertEquals(oilInvoice, receipt.rawText)
        // 57000 VAT shared 295500 : 4500 gives 56145 and 855.
        assertEquals(listOf(351_645L, 5_355L), receipt.lines.map { it.totalCents })
        assertEquals(listOf(LineKind.ITEM, LineKind.CHARGE), receipt.lines.map { it.kind })
        // 351645 cents for 3000 litres is 117.2 cents per litre, kept as 117.
        assertEquals(117L, receipt.lines[0].unitPriceCents)
        assertEquals("heating_oil", receipt.lines[0].categoryId)
        assertEquals(receipt.declaredTotalCents, receipt.totalCents)
    }

    @Test
    fun receiptTextBecomesLinesWithQuantitiesWeightsAndFuel() {
        val receipt = ReceiptParser.parse(
            "LIDL\n12.05.2024 14:03\nJoghurt 2 x 0,79 1,58 A\nButter 2,38 A\n2 x 1,19\nBananen\n" +
                "0,456 kg x 2,99 EUR/kg 1,36 A\nRabatt -0,50 A\nSuper E10\n10,00 l x 1,799 EUR/l 17,99 A\nSUMME EUR 22,81",
        )
        assertEquals("Lidl", receipt.market)
        assertEquals("2024-05-12", receipt.date)
        assertEquals(2281L, receipt.declaredTotalCents)
        assertEquals(listOf("Joghurt", "Butter", "Bananen", "Rabatt", "Super E10"), receipt.lines.map { it.name })
        // Butter takes its 2 from the "2 x 1,19" line below it, and Bananen takes its 0,456 kg
        // from the line after its name.
        assertEquals(listOf(2.0, 2.0, 0.456, 1.0, 10.0), receipt.lines.map { it.quantity })
        // 1,799 EUR/l in whole cents rounds to 180, while unitPriceMillis keeps 1799.
        assertEquals(listOf(79L, 119L, 299L, -50L, 180L), receipt.lines.map { it.unitPriceCents })
        assertEquals(LineKind.DISCOUNT, receipt.lines[3].kind)
        assertEquals(1799L, receipt.lines[4].unitPriceMillis)
        // 1,58 + 2,38 + 1,36 − 0,50 + 17,99 = 22,81.
        assertEquals(receipt.declaredTotalCents, receipt.totalCents)
    }

    @Test
    fun packagesAndATotalBelowItsLabel() {
        val receipt = ReceiptParser.parse("EDEKA\nWasser 6x1,5l 1,74 A\nKaffee 500g 5,49 A\nSUMME\n7,23")
        // SUMME has its amount on the next line, and 1,74 + 5,49 = 7,23.
        assertEquals(723L, receipt.declaredTotalCents)
        // 6x1,5l is read as 9 litres in total.
        assertEquals(listOf(9.0 to "l", 500.0 to "g"), receipt.lines.map { it.packageAmount to it.packageUnit })
    }

    @Test
    fun litresReadAsOneCountOnlyWithAFittingLitrePrice() {
        val fitting = ReceiptParser.parse("Shell\nSuper E10 45,03 1 x 1,799 EUR/l 81,01").lines.single()
        // 45,03 × 1,799 = 81,009, which rounds to the printed 81,01, so 45,03 is taken as the
        // quantity in litres.
        assertEquals(45.03 to 1799L, fitting.quantity to fitting.unitPriceMillis)
        // Here there is no "x" or EUR/l, and 30,00 × 1,799 = 53,97 is not 81,01, so no line is
        // kept.
        assertTrue(ReceiptParser.parse("Shell\nSuper E10 30,00 1 1,799 81,01").lines.isEmpty())
    }

    @Test
    fun invoiceWithoutMatchingNetSumKeepsNoLines() {
        // Nettobetrag 2.999,00 no longer equals the lines' 3.000,00, so no line is taken, while
        // the declared total is still read.
        val receipt = ReceiptParser.parse(oilInvoice.replace("Nettobetrag 3.000,00", "Nettobetrag 2.999,00"))
        assertTrue(receipt.lines.isEmpty())
        assertEquals(357_000L, receipt.declaredTotalCents)
        assertTrue(InvoiceParser.reviewMessage(receipt)!!.startsWith("Rechnung unvollständig"))
    }

    @Test
    fun nonInvoiceIsLeftToTheReceiptParser() {
        assertNull(InvoiceParser.parse("REWE\nMilch 1,29\nSUMME 1,29", null))
    }

    @Test
    fun datesPreferLabelsAndSkipExcludedOnes() {
        // Of the two labelled dates, the Rechnungsdatum is chosen over the Lieferdatum.
        assertEquals(LocalDate.of(2024, 3, 5), ReceiptDates.find(oilInvoice, invoice = true).date)
        // The best-before date (MHD) is skipped, and the two-digit year 24 becomes 2024.
        assertEquals(LocalDate.of(2024, 5, 12), ReceiptDates.find("MHD 01.01.2025\nDatum: 12.05.24 14:03").date)
        assertEquals(ReceiptDates.Result(null), ReceiptDates.find("MHD 01.01.2025"))
        assertEquals(ReceiptDates.Result(null), ReceiptDates.find("Datum 31.02.2024"))
        // Two unlabelled dates give no date and mark the result as ambiguous.
        assertEquals(ReceiptDates.Result(null, ambiguous = true), ReceiptDates.find("01.02.2024\n03.02.2024"))
        // A year split by a space is not read as a date.
        assertEquals(ReceiptDates.Result(null), ReceiptDates.find("Datum: 12.05.20 24\r\nDanke"))
    }

    @Test
    fun taxesComeFromLabelsOrTableAndMustAddUp() {
        assertEquals(TaxTotals(1000, 190), ReceiptTaxes.find("Netto 10,00\nMwSt 1,90", 1190))
        assertEquals(TaxTotals(1000, 190), ReceiptTaxes.find("Netto MwSt Brutto\nA 19% 10,00 1,90 11,90", 1190))
        // Only 1000 + 190 = 1190 passes, so a total of 1200, no total at all, or two differing
        // Netto values all give null.
        assertNull(ReceiptTaxes.find("Netto 10,00\nMwSt 1,90", 1200))
        assertNull(ReceiptTaxes.find("Netto 10,00\nNetto 11,00\nMwSt 1,90", 1190))
        assertNull(ReceiptTaxes.find("Netto 10,00\nMwSt 1,90", null))
    }

    @Test
    fun fuelPricesInThousandths() {
        assertEquals(1799L, FuelPrice.parse("1,799 €/l"))
        // Prices are held in thousandths of a euro, so 1,8 gives 1800, while zero or a fourth
        // decimal gives null.
        assertEquals(1800L, FuelPrice.parse("1,8"))
        assertNull(FuelPrice.parse("0"))
        assertNull(FuelPrice.parse("1,7999"))
        // 1799 thousandths rounds to 180 cents.
        assertEquals(180L, FuelPrice.toCents(1799))
        assertEquals("1,799 €/l", FuelPrice.format(1799))
    }
}
