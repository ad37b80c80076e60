/*
 * Renders the edit form for one receipt line as a scrolling Compose column, binding every field to
 * a caller-owned MutableState so each keystroke or chip tap writes straight back to the caller.
 * The read-only `fuel` flag, not the `isFuel` state that the chip toggles, picks the fuel labels
 * and the per-litre price section. Without it, only item lines get the package-content fields used
 * for unit pricing. For fuel, litres times price is checked against the entered total, and a
 * warning appears when they differ by more than one cent.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.FuelPrice
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Money
import kotlin.math.roundToLong

/**
 * The function keeps no state of its own, so validation, saving and the `error` text are all left
 * to the caller. FlowRow needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReceiptLineDialog(
    name: MutableState<String>,
    isFuel: MutableState<Boolean>,
    fuel: Boolean,
    kind: MutableState<LineKind>,
    categoryMenu: MutableState<Boolean>,
    categoryId: MutableState<String>,
    categories: List<Category>,
    quantity: MutableState<String>,
    total: MutableState<String>,
    fuelPrice: MutableState<String>,
    amount: MutableState<String>,
    unit: MutableState<String>,
    error: MutableState<String?>,
    onDelete: (() -> Unit)?,
) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text(if (fuel) "Kraftstoff" else "Bezeichnung") })
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip is drawn per LineKind entry. Only the entry equal to `kind` shows as
            // selected, so the chips behave as a single choice.
            LineKind.entries.forEach { FilterChip(kind.value == it, { kind.value = it }, { Text(it.label) }) }
        }
        // The fuel chip is offered only for ITEM lines. Switching to another kind hides it but
        // leaves `isFuel` unchanged.
        if (kind.value == LineKind.ITEM) {
            FilterChip(isFuel.value, { isFuel.value = !isFuel.value }, { Text("Kraftstoff") }, leadingIcon = { Text("⛽") })
        }
        Text("Kategorie", style = MaterialTheme.typography.labelLarge)
        Box {
            // The button shows the matching category's name. It falls back to "Nicht zugeordnet"
            // whenever `categoryId` matches no entry, including an empty or stale id.
            OutlinedButton({ categoryMenu.value = true }, Modifier.fillMaxWidth()) { Text(categories.firstOrNull { it.id == categoryId.value }?.name ?: "Nicht zugeordnet") }
            DropdownMenu(categoryMenu.value, { categoryMenu.value = false }) {
                TextButton({ categoryId.value = ""; categoryMenu.value = false }) { Text("Nicht zugeordnet") }
                categories.forEach { TextButton({ categoryId.value = it.id; categoryMenu.value = false }) { Text(it.name) } }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The decimal keyboard is only an input hint. The raw text is stored as typed and
            // parsed later.
            OutlinedTextField(quantity.value, { quantity.value = it }, Modifier.weight(1f), label = { Text(if (fuel) "Liter" else "Menge") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(total.value, { total.value = it }, Modifier.weight(1f), label = { Text("Gesamt") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        }
        Text("Gesamt ist der Betrag für diese Position inklusive ihrer Anzahl.", color = muted, style = MaterialTheme.typography.bodySmall)
        if (fuel) {
            OutlinedTextField(fuelPrice.value, { fuelPrice.value = it }, Modifier.fillMaxWidth(), label = { Text("Literpreis") }, placeholder = { Text("1,799") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            Text("Trage den gedruckten Literpreis mit bis zu drei Nachkommastellen ein. Die Positionssumme bleibt der Betrag vom Bon.", color = muted, style = MaterialTheme.typography.bodySmall)
            val price = FuelPrice.parse(fuelPrice.value)
            // The comma is swapped for a dot, so German input "12,5" parses as 12.5 litres.
            // Unparseable text yields null and skips the check.
            val liters = quantity.value.replace(',', '.').toDoubleOrNull()
            val cents = Money.parse(total.value)
            // The cross-check runs only when price, total and a finite, positive litre count all
            // parse. Otherwise no hint is shown.
            if (price != null && liters != null && liters.isFinite() && liters > 0.0 && cents != null) {
                // fuel price is in tenths of a cent, the line total in cents
                val computed = (price / 10.0 * liters).roundToLong()
                // The one-cent tolerance absorbs rounding. With a 71,97 total (7197) the
                // difference is 1 and stays silent, while 72,00 differs by 4 and warns.
                if (kotlin.math.abs(computed - cents) > 1) {
                    Text("Liter × Literpreis ergibt ${Money.format(computed)}. Bitte mit dem Bon vergleichen.", color = danger, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else if (kind.value == LineKind.ITEM) {
            // The package-content fields appear only for non-fuel ITEM lines.
            Text("Packungsinhalt für den Grundpreis", style = MaterialTheme.typography.labelLarge)
            OutlinedTextField(amount.value, { amount.value = it }, Modifier.fillMaxWidth(), label = { Text("Gesamtinhalt") }, placeholder = { Text("500") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The four unit strings act as a single choice, and the selected one is stored
                // verbatim in `unit`.
                listOf("g", "kg", "ml", "l").forEach { value -> FilterChip(unit.value == value, { unit.value = value }, { Text(value) }) }
            }
            Text("Bei Wiegeware: gekaufte kg als Menge und 1 kg als Inhalt angeben.", color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // The error text appears only while `error` is non-null.
        error.value?.let { Text(it, color = danger, style = MaterialTheme.typography.bodySmall) }
        // The delete action is shown only when the caller supplies `onDelete`.
        onDelete?.let { TextButton(it) { Text("Position löschen", color = danger) } }
    }
}
