/*
 * Fills a text button's row in the receipt editor with a notes icon and a label that depends on
 * whether the receipt has raw text.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lorsadex.app.domain.Receipt

class ReceiptEditorTextButtonContent(
  private val receipt: Receipt,
) { @Composable
fun RowScope.invoke() { Icon(Icons.Outlined.Notes, null, Modifier.size(18.dp))
      // Blank rawText, including text that is only whitespace, prompts the user to enter text.
      // Otherwise the label offers to view the recognised text.
      Text(
        if (receipt.rawText.isBlank()) "Bontext eingeben" else "Erkannten Bontext ansehen",
        Modifier.padding(start = 8.dp),
      ) }
}
