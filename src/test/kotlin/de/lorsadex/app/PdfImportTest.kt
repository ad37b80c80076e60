/*
 * Imports a three-page PDF made with PDFBox through AppViewModel: the first page is saved, the
 * second skipped, and the import is cancelled on the third with its message.
 */
package de.lorsadex.app

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Writes a PDF with three pages into cacheDir, one per market, then drives the import one call at
 * a time, waiting after each call. Each step is checked by the market name in the draft's raw
 * text. NATIVE graphics mode gives real bitmaps, so the pixels rendered into them can be
 * recognised.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfImportTest {
    @After
    fun emptyDatabase() = clearDatabase()

    @Test
    fun pagesAreSavedSkippedAndCancelled() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val pdf = File(app.cacheDir, "rechnungen.pdf")
        PDDocument().use { document ->
            for (market in listOf("REWE", "ALDI", "LIDL")) {
                val page = PDPage().also(document::addPage)
                PDPageContentStream(document, page).use { stream ->
                    stream.beginText()
                    stream.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                    // PDF coordinates start at the bottom left. On PDPage's default Letter size of
                    // 612 × 792 points, 700 puts the first line near the top, and each line then
                    // moves down 40 points.
                    stream.newLineAtOffset(60f, 700f)
                    listOf(market, "Milch 1,29", "SUMME 1,29").forEach { stream.showText(it); stream.newLineAtOffset(0f, -40f) }
                    stream.endText()
                }
            }
            document.save(pdf)
        }
        val vm = AppViewModel(app)
        val messages = vm.messageLog()
        vm.importPdf(Uri.fromFile(pdf))
        vm.awaitIdle()
        // After the import, the draft holds the first page.
        val first = vm.draft.value!!
        assertTrue(first.rawText, first.rawText.contains("REWE"))
        // Saving the draft moves the import on to the second page.
        vm.save(first, addMarket = false)
        vm.awaitIdle()
        assertTrue(vm.draft.value!!.rawText.contains("ALDI"))
        vm.skipPdfPage()
        vm.awaitIdle()
        assertTrue(vm.draft.value!!.rawText.contains("LIDL"))
        vm.cancelPdfImport()
        vm.awaitIdle()
        // Only the saved first page is counted. The skipped second page and the cancelled third
        // page are not.
        assertEquals("PDF-Import beendet. 1 Einkäufe bleiben gespeichert.", messages.last())
        assertEquals(null, vm.draft.value)
    }
}
