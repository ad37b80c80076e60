/*
 * Draws the PDF import header inside an existing column. It shows a title, the current progress
 * text, a note that each page is checked as its own receipt, and optional skip and cancel buttons.
 * The buttons never call the callbacks themselves; they only write "skip" or "cancel" into
 * pdfAction for the caller to act on.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ReceiptEditorPdfContent(
 private val pdfProgress: String,
 private val onSkipPdfPage: (() -> Unit)?,
 private val onCancelPdf: (() -> Unit)?,
 private val pdfAction: MutableState<String?>,
) {
 @Composable
    operator fun ColumnScope.invoke() {
                Text("PDF-Belege prüfen", style = MaterialTheme.typography.titleMedium)
                Text(
                    pdfProgress,
                    color = pine,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "Jede PDF-Seite wird als eigener Beleg geprüft. Bereits gespeicherte Einkäufe bleiben erhalten.",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This button appears only when onSkipPdfPage is non-null; the callback itself is
                // not invoked here.
                if (onSkipPdfPage != null) OutlinedButton(
                    onClick = { pdfAction.value = "skip" },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Seite überspringen") }
                // This button appears only when onCancelPdf is non-null. Clicking it records
                // "cancel", which replaces any "skip" not yet handled.
                if (onCancelPdf != null) TextButton(onClick = { pdfAction.value = "cancel" }) { Text("PDF-Import abbrechen") }
            }
}
