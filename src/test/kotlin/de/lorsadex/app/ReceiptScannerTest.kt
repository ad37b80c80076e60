/*
 * Scans a receipt photo through AppViewModel.scan: the PNG is drawn at test time, read by the
 * tesseract stand-in for ML Kit, parsed into the draft and saved; and the example receipt asset.
 */
package de.lorsadex.app

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Draws each line large and black on white, as a short photographed receipt. */
internal fun receiptImage(file: File, lines: List<String>): File {
    // The top margin is 80 px and each line takes 70 px: four lines give a height of 360 px, with
    // baselines at 80, 150, 220 and 290.
    val image = BufferedImage(900, 80 + lines.size * 70, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color.WHITE
    graphics.fillRect(0, 0, image.width, image.height)
    graphics.color = Color.BLACK
    // A monospaced font keeps the padded spaces wide, so the prices stand apart from the article
    // names.
    graphics.font = Font(Font.MONOSPACED, Font.BOLD, 40)
    lines.forEachIndexed { index, line -> graphics.drawString(line, 40, 80 + index * 70) }
    graphics.dispose()
    ImageIO.write(image, "png", file)
    return file
}

@RunWith(RobolectricTestRunner::class)
class ReceiptScannerTest {
    @After
    fun emptyDatabase() = clearDatabase()

    @Test
    fun scannedPhotoFillsTheDraft() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The two prices add up to the SUMME: 129 + 249 = 378 cents.
        val photo = receiptImage(File(app.cacheDir, "bon.png"), listOf("REWE Markt", "Milch         1,29", "Brot          2,49", "SUMME         3,78"))
        val vm = AppViewModel(app)
        vm.scan(Uri.fromFile(photo))
        vm.awaitIdle()
        val draft = vm.draft.value!!
        assertTrue(draft.rawText, draft.market.contains("REWE", ignoreCase = true))
        assertEquals(listOf(129L, 249L), draft.lines.map { it.totalCents })
        assertEquals(378L, draft.declaredTotalCents)
        vm.save(draft, addMarket = true)
        vm.awaitIdle()
        // Exactly one receipt must be stored, and its line totals must equal the draft's.
        assertEquals(listOf(draft.lines.map { it.totalCents }), vm.stored().map { receipt -> receipt.lines.map { it.totalCents } })
    }

    @Test
    fun exampleReceiptIsReadFromTheAsset() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        // The draft comes from the example receipt asset, not from a photo.
        vm.scanExample()
        vm.awaitIdle()
        val draft = vm.draft.value!!
        assertTrue(draft.id.startsWith("demo-scan-"))
        assertEquals("REWE", draft.market)
        assertEquals("2024-05-12", draft.date)
        // Three lines whose totals add up to the declared total: 129 + 249 + 298 = 676.
        assertEquals(listOf(129L, 249L, 298L), draft.lines.map { it.totalCents })
        assertEquals(2.0, draft.lines[2].quantity, 0.0)
        assertEquals(676L, draft.declaredTotalCents)
    }
}
