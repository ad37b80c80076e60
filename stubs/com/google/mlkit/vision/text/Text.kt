/*
 * Stand-in for ML Kit's Text result (ML Kit cannot run on the JVM): the recognized text with its
 * blocks and their lines, each line with its bounding box in image pixels.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}
