/*
 * Renders the purchase section of a receipt editor: a market field with a pick list and a date
 * field with a picker button. Market edits leave immediately as a copied receipt through onChange.
 * The date text, the menu flag and the picker flag live in caller-owned MutableState, so the
 * caller keeps them across recompositions and reacts to them.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.lorsadex.app.domain.Receipt

@Composable
internal fun ColumnScope.ReceiptEditorPurchaseContent(
    receipt: Receipt,
    onChange: (Receipt) -> Unit,
    markets: List<String>,
    dateInput: MutableState<String>,
    marketMenu: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>
) {
    Text(
        text = "Einkaufsdaten",
        style = MaterialTheme.typography.titleMedium
    )
    // The Box wraps the field and the DropdownMenu together, so the menu is placed relative to the
    // market field.
    Box {
        // Every keystroke sends a copy of the receipt with the new market; the receipt passed in
        // is never changed.
        OutlinedTextField(
            value = receipt.market,
            onValueChange = { onChange(receipt.copy(market = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Markt") },
            trailingIcon = {
                IconButton(onClick = { marketMenu.value = true }) {
                    Icon(Icons.AutoMirrored.Rounded.List, contentDescription = "Markt auswählen")
                }
            },
            singleLine = true
        )
        // Only marketMenu controls whether the menu is shown. Dismissing it resets the flag, so
        // the list icon can open it again. If markets is empty, the menu opens with no entries.
        DropdownMenu(
            expanded = marketMenu.value,
            onDismissRequest = { marketMenu.value = false }
        ) {
            // Choosing an entry replaces any typed market with the list value and then closes the
            // menu.
            markets.forEach { market ->
                DropdownMenuItem(
                    text = { Text(market) },
                    onClick = {
                        onChange(receipt.copy(market = market))
                        marketMenu.value = false
                    }
                )
            }
        }
    }
    // Unlike the market field, typing here only updates dateInput and never calls onChange, so a
    // partly typed date leaves the receipt as it is. The icon only sets showDatePicker.
    OutlinedTextField(
        value = dateInput.value,
        onValueChange = { dateInput.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Datum") },
        trailingIcon = {
            IconButton(onClick = { showDatePicker.value = true }) {
                Icon(Icons.Rounded.DateRange, contentDescription = "Datum wählen")
            }
        },
        singleLine = true
    )
}
