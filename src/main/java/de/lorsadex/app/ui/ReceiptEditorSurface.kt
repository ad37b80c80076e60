/*
 * Checks the receipt editor's input when the save button is pressed and turns it into a finished
 * receipt or an error message. Raw text fields come in as caller-owned MutableState objects.
 * Errors go back through the error state. A valid receipt is scanned for warnings: review notes, a
 * total mismatch, likely duplicates and an unknown market. With no warnings it is saved at once.
 * Otherwise the receipt and its warnings are placed in the confirmation states for the caller to
 * show before saving.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptChecks
import de.lorsadex.app.domain.ReceiptReview
import java.time.LocalDate

/**
 * Only the input states are read here; the error, confirmation and confirmWarnings states are
 * written here and left for other code to observe.
 */
internal class ReceiptEditorSurface(
 private val dateInput: MutableState<String>,
 private val declared: MutableState<String>,
 private val netTotal: MutableState<String>,
 private val vatTotal: MutableState<String>,
 private val paymentOnly: Boolean,
 private val receipt: Receipt,
 private val allReceipts: List<Receipt>,
 private val markets: List<String>,
 private val onSave: (Receipt, Boolean) -> Unit,
 private val error: MutableState<String?>,
 private val confirmation: MutableState<Receipt?>,
 private val confirmWarnings: MutableState<List<String>>,
 private val pdfProgress: String?,
) {
 @Composable
    operator fun invoke() {
        Surface(color = paper, shadowElevation = 6.dp) {
            Button(
                onClick = onClick@{
                    // A text that editorDateFormat cannot parse becomes null instead of throwing.
                    // A valid one is stored as LocalDate's ISO-8601 yyyy-MM-dd string.
                    val date = runCatching {
                        LocalDate.parse(dateInput.value, editorDateFormat).toString()
                    }.getOrNull()
                    // A blank field means no amount. An unreadable one also gives null, so the
                    // checks below tell the two cases apart by looking at the raw text again.
                    val total = if (declared.value.isBlank()) null else Money.parse(declared.value)
                    val net = if (netTotal.value.isBlank()) null else Money.parse(netTotal.value)
                    val vat = if (vatTotal.value.isBlank()) null else Money.parse(vatTotal.value)
                    // Only the first failing check sets the message. With a blank market and a bad
                    // date, only the market message appears. The paymentOnly check comes before
                    // the general empty-lines check so that case gets its own text.
                    error.value = when {
                        paymentOnly && receipt.lines.isEmpty() -> "Bitte den Kassenbon mit Artikeln erfassen."
                        receipt.market.isBlank() -> "Bitte einen Markt angeben."
                        date == null -> "Bitte ein gültiges Datum als TT.MM.JJJJ eingeben."
                        declared.value.isNotBlank() && total == null -> "Die Bonsumme ist ungültig."
                        netTotal.value.isNotBlank() && net == null -> "Der Nettobetrag ist ungültig."
                        vatTotal.value.isNotBlank() && vat == null -> "Der MwSt.-Betrag ist ungültig."
                        receipt.lines.isEmpty() -> "Bitte mindestens eine Position ergänzen."
                        // A NaN quantity passes the <= 0.0 test but fails isFinite, so it is still
                        // rejected.
                        receipt.lines.any { it.name.isBlank() || it.quantity <= 0.0 || !it.quantity.isFinite() } ->
                            "Bitte alle Positionen prüfen."
                        else -> null
                    }
                    // At this point date cannot be null, because the date == null branch would
                    // have set an error.
                    if (error.value == null) {
                        val finished = receipt.copy(date = date!!, declaredTotalCents = total, netTotalCents = net, vatTotalCents = vat)
                        // Any warning requires confirmation before the receipt is saved.
                        val warnings = ReceiptReview.notes(finished).toMutableList()
                        // A null or zero difference adds nothing; any other value is formatted
                        // into the mismatch warning.
                        finished.differenceCents?.takeIf { it != 0L }?.let { difference ->
                            warnings += "Die Positionssumme weicht um ${Money.format(difference)} von der Bonsumme ab. Gespeichert und ausgewertet wird die Positionssumme."
                        }
                        if (ReceiptChecks.possibleDuplicates(finished, allReceipts).isNotEmpty()) {
                            warnings += "Ein ähnlicher Beleg mit gleichem Markt, Datum und Betrag ist bereits gespeichert. Bitte prüfe, ob dies ein Doppelbeleg ist."
                        }
                        // The market is trimmed and compared case-insensitively, so " Beispiel "
                        // matches a list entry "beispiel".
                        val knownMarket = markets.any { it.equals(finished.market.trim(), ignoreCase = true) }
                        if (!knownMarket) {
                            warnings += "„${finished.market.trim()}“ ist ein neuer Markt und wird nach deiner Bestätigung in die Marktliste aufgenommen."
                        }
                        // The direct save path always passes false as the second argument. Saving
                        // after confirmation is left to whoever observes the confirmation state.
                        if (warnings.isEmpty()) onSave(finished, false) else {
                            confirmation.value = finished
                            confirmWarnings.value = warnings
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 22.dp, vertical = 12.dp)
                    .height(54.dp),
                shape = RoundedCornerShape(17.dp),
            ) {
                Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(9.dp))
                // The label changes while a PDF import is in progress.
                Text(if (pdfProgress != null) "Speichern & weiter" else "Einkauf speichern", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
