/*
 * Stand-in for ML Kit's recognizer options type (ML Kit cannot run on the JVM); the tesseract
 * stand-in always reads German ("deu").
 */
package com.google.mlkit.vision.text

interface TextRecognizerOptionsInterface
