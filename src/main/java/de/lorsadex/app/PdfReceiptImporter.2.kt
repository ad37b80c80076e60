/*
 * Computes a bounded bitmap size for a PDF page and allocates a white ARGB bitmap of that size,
 * ready for the page to be rendered onto it.
 */
package de.lorsadex.app

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal const val PDF_IMPORT_MAX_BYTES = 64L * 1024L * 1024L

// Scales the page so its long edge stays within 3000 px and its area within 6 megapixels.
internal fun pdfPageDimensions(pageWidth: Int, pageHeight: Int): Pair<Int, Int> {
    require(pageWidth > 0 && pageHeight > 0) { "Die PDF-Seite hat keine gültige Größe." }
    val byLongEdge = 3_000.0 / maxOf(pageWidth, pageHeight)
    // Both limits can exceed 1, so small pages get upscaled; for a 600×800 page the long edge
    // allows 3.75 and the pixel budget sqrt(12.5) ≈ 3.54, giving 2121×2828.
    val byPixelBudget = sqrt(6_000_000.0 / (pageWidth.toDouble() * pageHeight.toDouble()))
    val scale = min(byLongEdge, byPixelBudget)
    // Truncation can round a very thin side down to 0, which max(1, …) prevents.
    return max(1, (pageWidth * scale).toInt()) to max(1, (pageHeight * scale).toInt())
}

internal fun createPdfPageBitmap(pageWidth: Int, pageHeight: Int): Bitmap {
    val (width, height) = pdfPageDimensions(pageWidth, pageHeight)
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        // A new bitmap starts fully transparent, so transparent page areas would not come out
        // white without this fill.
        eraseColor(Color.WHITE)
    }
}
