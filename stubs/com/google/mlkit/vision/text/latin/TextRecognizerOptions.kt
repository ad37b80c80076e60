/*
 * Stand-in for ML Kit's Latin-script options (ML Kit cannot run on the JVM): only DEFAULT_OPTIONS.
 */
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
