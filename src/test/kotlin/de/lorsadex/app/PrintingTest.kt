/*
 * Prints two receipts with printReceipts; the print stand-in runs the adapter into a PDF file,
 * whose text must hold the report rows that receiptPrintRows builds.
 */
package de.lorsadex.app

import androidx.test.core.app.ApplicationProvider
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    @Test
    fun twoReceiptsArePrintedToPages() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val receipts = listOf(
            Receipt(market = "REWE", date = "2025-03-01", lines = listOf(ReceiptLine(name = "Milch", totalCents = 129))),
            Receipt(market = "ALDI", date = "2025-03-02", declaredTotalCents = 249, lines = listOf(ReceiptLine(name = "Brot", totalCents = 249))),
        )
        printReceipts(app, receipts)
        val text = Loader.loadPDF(ShadowPrintManager.printedFile("Lorsadex-Auswertung")).use { document ->
            assertEquals(1, document.numberOfPages)
            PDFTextStripper().getText(document)
        }
        // For example, "Milch   1,29" and "Milch 1,29" both become "Milch1,29".
        val squash = { s: String -> s.replace(Regex("\\s+"), "") }
        receiptPrintRows(receipts).filter { it.isNotBlank() }.forEach { row ->
            assertTrue(row, squash(text).contains(squash(row)))
        }
        // The page footer counts pages against the total.
        assertTrue(text.contains("Seite 1 / 1"))
    }
}
