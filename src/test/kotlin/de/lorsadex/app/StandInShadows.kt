/*
 * Robolectric stand-ins for the PDF and print parts of the framework, which have no working
 * implementation on the JVM: PdfRenderer and PdfDocument call native pdfium/Skia code that
 * Robolectric does not ship, and PrintManager has no print service, so print() does nothing.
 * ShadowPdfRenderer opens and renders pages with Apache PDFBox; ShadowPdfDocument records the
 * text drawn on each page's canvas and writes it as a PDF with PDFBox; ShadowPrintManager runs the
 * adapter's onLayout and onWrite into cacheDir/print/<job name>.pdf, so printed pages can be read
 * back. They live with the tests because Robolectric's annotations are on the test class path only;
 * they are registered in src/test/resources/robolectric.properties (shadows=...).
 */
package de.lorsadex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        // PdfRenderer reports a password-protected file as SecurityException, a broken one as IOException.
        document = try {
            Loader.loadPDF(bytes)
        } catch (exception: InvalidPasswordException) {
            throw SecurityException("password required", exception)
        }
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page =
        PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(real, index)

    @Implementation
    protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    private val box get() = renderer.document.getPage(index).cropBox

    @Implementation
    protected fun getIndex(): Int = index

    // In points (1/72 inch), as PdfRenderer reports them.
    @Implementation
    protected fun getWidth(): Int = box.width.toInt()

    @Implementation
    protected fun getHeight(): Int = box.height.toInt()

    /** Renders the whole page scaled to the bitmap; the clip and transform the app passes are null. */
    @Implementation
    protected fun render(bitmap: Bitmap, destClip: android.graphics.Rect?, transform: android.graphics.Matrix?, renderMode: Int) {
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        // PDFBox clears the page with the background colour, which is black unless set.
        graphics.background = Color.WHITE
        PDFRenderer(renderer.document).renderPageToGraphics(index, graphics, bitmap.width / box.width, bitmap.height / box.height)
        graphics.dispose()
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        bitmap.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
    }

    @Implementation
    protected fun close() {}
}

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pdf = PDDocument()
    private val pages = mutableListOf<PdfDocument.PageInfo>()
    private val texts = mutableMapOf<PdfDocument.Page, MutableList<Triple<String, Float, Float>>>()

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val drawn = mutableListOf<Triple<String, Float, Float>>()
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                drawn += Triple(text, x, y)
            }
        }
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, pageInfo)
        texts[page] = drawn
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val info = page.info
        val pdfPage = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
        pdf.addPage(pdfPage)
        PDPageContentStream(pdf, pdfPage).use { stream ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            for ((text, x, y) in texts.remove(page).orEmpty()) {
                stream.beginText()
                stream.setFont(font, 11f)
                // Canvas y grows downwards from the top, PDF y upwards from the bottom.
                stream.newLineAtOffset(x, info.pageHeight - y)
                stream.showText(text)
                stream.endText()
            }
        }
        pages += info
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages

    @Implementation
    protected fun writeTo(out: OutputStream) = pdf.save(out)

    @Implementation
    protected fun close() = pdf.close()
}

@Implements(PrintManager::class)
class ShadowPrintManager {
    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val file = printedFile(printJobName).apply { parentFile?.mkdirs(); delete() }
        documentAdapter.onStart()
        var laidOut = false
        documentAdapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { laidOut = true }
        }, Bundle())
        if (laidOut) {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE).use { destination ->
                documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(),
                    object : PrintDocumentAdapter.WriteResultCallback() {})
            }
        }
        documentAdapter.onFinish()
        return null
    }

    companion object {
        /** Where the stand-in writes the pages of the print job with this name. */
        fun printedFile(printJobName: String) = File(RuntimeEnvironment.getApplication().cacheDir, "print/$printJobName.pdf")
    }
}
