/*
 * Stand-in for ML Kit's TextRecognition and TextRecognizer: ML Kit needs Google's native code and
 * start-up provider, which do not run on the JVM under Robolectric. process hands the image to
 * Debian's tesseract (packages tesseract-ocr, tesseract-ocr-deu), reads its TSV output into blocks
 * and lines with boxes, and returns an already finished Task.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.IOException

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(recognize(image))
    } catch (exception: Exception) {
        Tasks.forException(exception)
    }

    override fun close() {}

    private fun recognize(image: InputImage): Text {
        val process = ProcessBuilder("tesseract", image.file.path, "stdout", "-l", "deu", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val tsv = process.inputStream.bufferedReader().readLines()
        if (process.waitFor() != 0) throw IOException("tesseract konnte das Bild nicht lesen.")
        // Columns: level page block par line word left top width height conf text; level 5 is a word.
        val words = tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.values.map { blockWords ->
            Text.TextBlock(blockWords.groupBy { it[3] to it[4] }.values.map { lineWords ->
                val box = Rect()
                lineWords.forEach { w ->
                    val (left, top, width, height) = w.subList(6, 10).map(String::toInt)
                    box.union(left, top, left + width, top + height)
                }
                Text.Line(lineWords.joinToString(" ") { it[11] }, box)
            })
        }
        return Text(blocks.joinToString("\n") { block -> block.lines.joinToString("\n") { it.text } }, blocks)
    }
}
