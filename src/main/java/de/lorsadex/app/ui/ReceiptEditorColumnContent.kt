/*
 * Renders the totals and tax part of the receipt editor inside a column. It shows the item sum,
 * lets the user type the receipt's printed total and compares the two, then offers fields for the
 * printed net and VAT totals. Every text field writes straight into a MutableState passed to the
 * constructor, so the caller owns that state and sees each keystroke. Recomposition then
 * recomputes the comparison from the current text.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import de.lorsadex.app.domain.InvoiceTablePreview
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt

class ReceiptEditorColumnContent(
  private val declared: MutableState<String>,
  private val tablePreview: InvoiceTablePreview?,
  private val receipt: Receipt,
  private val netTotal: MutableState<String>,
  private val vatTotal: MutableState<String>,
) { @Composable
fun ColumnScope.invoke() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
          Text("Positionssumme", style = MaterialTheme.typography.titleMedium)
          // When a table preview is present, the sum reads as still open instead of formatting
          // receipt.totalCents.
          Text(if (tablePreview != null) "Noch offen" else Money.format(receipt.totalCents), style = MaterialTheme.typography.titleLarge)
        }
        OutlinedTextField(
          value = declared.value,
          onValueChange = { declared.value = it },
          label = declaredTotalLabel(),
          placeholder = declaredTotalPlaceholder(),
          modifier = Modifier.fillMaxWidth(),
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
          singleLine = true,
        )
        // The raw text is parsed again on each recomposition. A null result, meaning text that
        // Money.parse cannot read, hides the comparison row, and so does a non-null tablePreview.
        val declaredCents = Money.parse(declared.value)
        declaredCents?.takeIf { tablePreview == null }?.let { total ->
          val diff = receipt.totalCents - total
          Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
              if (diff == 0L) Icons.Outlined.CheckCircle else Icons.Outlined.Info,
              null,
              Modifier.size(18.dp),
              tint = if (diff == 0L) pine else danger,
            )
            Text(
              if (diff == 0L) "Positionen und Bonsumme stimmen überein" else "Differenz: ${Money.format(diff)} · bitte prüfen",
              modifier = Modifier.padding(start = 8.dp),
              color = if (diff == 0L) pine else danger,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }

        HorizontalDivider(color = sage)
        Text("Steuerangaben vom Bon", style = MaterialTheme.typography.titleSmall)
        Text("Nur gedruckte Werte übernehmen. Fehlende Angaben bleiben leer und werden nicht berechnet.", color = muted, style = MaterialTheme.typography.bodySmall)
        // Net and VAT text is stored unparsed and is not checked here, which matches the hint that
        // missing values stay empty and are not computed.
        OutlinedTextField(
          netTotal.value,
          { netTotal.value = it },
          label = netTotalLabel(),
          modifier = Modifier.fillMaxWidth(),
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
          singleLine = true,
        )
        OutlinedTextField(
          vatTotal.value,
          { vatTotal.value = it },
          label = vatTotalLabel(),
          modifier = Modifier.fillMaxWidth(),
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
          singleLine = true,
        )
  }
}
