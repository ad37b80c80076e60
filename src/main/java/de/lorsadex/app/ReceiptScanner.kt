/*
 * Reads text from an image file with ML Kit on the IO dispatcher and rebuilds receipt rows. Lines
 * are sorted by vertical center and grouped into rows, and each row is ordered left to right and
 * joined with spaces. Rows are then joined with newlines, falling back to the recognizer's raw
 * text when that result is blank.
 */
package de.lorsadex.app

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.io.File
import kotlin.math.abs
import kotlin.math.min

class ReceiptScanner(private val context: Context) {
    suspend fun recognize(path: String): String = withContext(Dispatchers.IO) {
        val image = InputImage.fromFilePath(context, Uri.fromFile(File(path)))
        val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            val result = client.process(image).await()
            val lines = result.textBlocks
                .flatMap { it.lines }
                .sortedBy { it.boundingBox?.centerY() ?: 0 }
            val rows = mutableListOf<MutableList<Text.Line>>()
            // A line joins the current row when its vertical center lies close to the row's first line.
            lines.forEach { line ->
                val box = line.boundingBox
                val row = rows.lastOrNull()
                val first = row?.firstOrNull()
                val firstBox = first?.boundingBox
                // The threshold is 55% of the smaller height: heights 20 and 30 give 11, so
                // centers 100 and 108 share a row. A line with no box, or whose row's first line
                // has none, starts a new row.
                val sameRow = row != null && box != null && firstBox != null &&
                    abs(box.centerY() - firstBox.centerY()) < min(box.height(), firstBox.height()) * 0.55f
                if (sameRow) row.add(line) else rows.add(mutableListOf(line))
            }
            rows.joinToString("\n") { row ->
                row.sortedBy { it.boundingBox?.left ?: 0 }.joinToString(" ") { it.text }
            }.ifBlank { result.text }
        } finally {
            // This runs even when processing throws, so the recognizer client is released on every
            // path.
            client.close()
        }
    }
}
