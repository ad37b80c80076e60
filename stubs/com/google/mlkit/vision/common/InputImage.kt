/*
 * Stand-in for ML Kit's InputImage: ML Kit needs Google's native code and start-up provider,
 * which do not run on the JVM under Robolectric. It only keeps the image file's path for the
 * tesseract-based TextRecognizer stand-in.
 */
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File

class InputImage private constructor(val file: File) {
    companion object {
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage = InputImage(File(requireNotNull(uri.path)))
    }
}
