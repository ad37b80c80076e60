/*
 * Shows a review heading followed by one muted line for each note.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ReceiptEditorReviewContent(reviewNotes: List<String>) {
    Text("Bitte am Original prüfen", color = pine, style = MaterialTheme.typography.titleSmall)
    // With an empty list, only the heading is shown.
    reviewNotes.forEach { note ->
        Text(note, color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
