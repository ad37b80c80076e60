/*
 * The receipt editor screen. ReceiptEditor owns every piece of editor state (the date, total, net
 * and VAT texts, the line being edited, the open dialogs and menus, the PDF action, the table price
 * basis, the error and the pending confirmation) and hands it to the pieces in the other
 * ReceiptEditor files: a Scaffold with ReceiptEditorContent as its body and ReceiptEditorSurface as
 * its bottom bar, plus the confirmation, line, text, date and delete dialogs. The small cards the
 * content column draws are also here.
 */
package de.lorsadex.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.FuelPrice
import de.lorsadex.app.domain.InvoicePriceBasis
import de.lorsadex.app.domain.InvoiceTable
import de.lorsadex.app.domain.InvoiceTablePreview
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptDocuments
import de.lorsadex.app.domain.ReceiptLine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.roundToLong

/** Datumsformat der Eingabe, TT.MM.JJJJ. */
internal val editorDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * The texts are keyed by the receipt's id and raw text, so another receipt, the next PDF page or a
 * parsed text starts from its own values, while typing in them leaves the receipt alone until it
 * is saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptEditor(
    receipt: Receipt,
    allReceipts: List<Receipt>,
    markets: List<String>,
    categories: List<Category>,
    pdfProgress: String?,
    onChange: (Receipt) -> Unit,
    onParseText: (String) -> Unit,
    onSave: (Receipt, Boolean) -> Unit,
    onDelete: (Receipt) -> Unit,
    onSkipPdfPage: () -> Unit,
    onCancelPdf: () -> Unit,
    onClose: () -> Unit,
    snackbarHostState: SnackbarHostState? = null,
) {
    val key = receipt.id to receipt.rawText
    val dateInput = remember(key) {
        mutableStateOf(runCatching { LocalDate.parse(receipt.date).format(editorDateFormat) }.getOrDefault(receipt.date))
    }
    val declared = remember(key) { mutableStateOf(receipt.declaredTotalCents?.let(Money::edit).orEmpty()) }
    val netTotal = remember(key) { mutableStateOf(receipt.netTotalCents?.let(Money::edit).orEmpty()) }
    val vatTotal = remember(key) { mutableStateOf(receipt.vatTotalCents?.let(Money::edit).orEmpty()) }
    val editingLine = remember(receipt.id) { mutableStateOf<ReceiptLine?>(null) }
    val pasteText = remember(receipt.id) { mutableStateOf(false) }
    val imageExpanded = remember(receipt.id) { mutableStateOf(false) }
    val marketMenu = remember(receipt.id) { mutableStateOf(false) }
    val showDatePicker = remember(receipt.id) { mutableStateOf(false) }
    val pdfAction = remember { mutableStateOf<String?>(null) }
    val error = remember(receipt.id) { mutableStateOf<String?>(null) }
    val confirmation = remember(receipt.id) { mutableStateOf<Receipt?>(null) }
    val confirmWarnings = remember(receipt.id) { mutableStateOf(emptyList<String>()) }
    val confirmDelete = remember(receipt.id) { mutableStateOf(false) }

    // The table preview is offered only while the receipt has no lines yet.
    val tablePreview = remember(receipt.lines.isEmpty(), receipt.rawText) {
        if (receipt.lines.isEmpty()) InvoiceTable.read(receipt.rawText) else null
    }
    val tableBasis = remember(tablePreview) { mutableStateOf(tablePreview?.priceBasis ?: InvoicePriceBasis.UNKNOWN) }
    val tableBasisReviewed = remember(tablePreview) { mutableStateOf(false) }
    val adoptedTableLines = tablePreview?.let {
        InvoiceTable.adopt(it, tableBasis.value, Money.parse(netTotal.value), Money.parse(vatTotal.value), Money.parse(declared.value))
    }.orEmpty()
    val paymentOnly = remember(receipt.rawText) { ReceiptDocuments.isPaymentOnly(receipt.rawText) }
    val stored = allReceipts.any { it.id == receipt.id }

    // The PDF card only records the wish; it is carried out here and then cleared.
    LaunchedEffect(pdfAction.value) {
        when (pdfAction.value) {
            "skip" -> onSkipPdfPage()
            "cancel" -> onCancelPdf()
        }
        pdfAction.value = null
    }

    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp), Arrangement.SpaceBetween) {
                IconButton(onClose) { Icon(Icons.Outlined.Close, contentDescription = "Schließen") }
                if (stored) {
                    IconButton({ confirmDelete.value = true }) { Icon(Icons.Outlined.Delete, contentDescription = "Beleg löschen", tint = danger) }
                }
            }
        },
        bottomBar = {
            ReceiptEditorSurface(
                dateInput, declared, netTotal, vatTotal, paymentOnly, receipt, allReceipts, markets,
                onSave, error, confirmation, confirmWarnings, pdfProgress,
            )()
        },
        snackbarHost = { ReceiptEditorSnackbarHost(snackbarHostState)() },
        content = { insets ->
            ReceiptEditorContent(
                pdfProgress, receipt, tablePreview, paymentOnly, editingLine, pasteText, onSkipPdfPage, onCancelPdf,
                pdfAction, imageExpanded, dateInput, onChange, markets, marketMenu, showDatePicker, adoptedTableLines,
                categories, tableBasis, tableBasisReviewed, error, declared, netTotal, vatTotal,
            ).invoke(insets)
        },
    )

    confirmation.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            title = { Text("Vor dem Speichern prüfen") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { confirmWarnings.value.forEach { Text(it) } }
            },
            confirmButton = { SaveButtonContent(onSave, pending, markets, confirmation)() },
            dismissButton = { TextButton({ confirmation.value = null }) { Text("Zurück") } },
        )
    }

    editingLine.value?.let { line ->
        LineEditDialog(line, receipt, categories, onChange, editingLine)
    }

    if (pasteText.value) {
        // Opens with the recognized text, which the user may change, or empty to type or paste one.
        val text = remember { mutableStateOf(receipt.rawText) }
        AlertDialog(
            onDismissRequest = { pasteText.value = false },
            title = { Text("Bontext") },
            text = {
                OutlinedTextField(
                    text.value, { text.value = it }, Modifier.fillMaxWidth().heightIn(min = 160.dp, max = 360.dp),
                    label = { Text("Text vom Bon") },
                )
            },
            confirmButton = {
                TextButton({ pasteText.value = false; onParseText(text.value) }, enabled = text.value.isNotBlank()) { Text("Text auswerten") }
            },
            dismissButton = { TextButton({ pasteText.value = false }) { Text("Abbrechen") } },
        )
    }

    if (showDatePicker.value) {
        val initial = runCatching { LocalDate.parse(dateInput.value, editorDateFormat) }.getOrNull() ?: LocalDate.now()
        val picker = rememberDatePickerState(initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton({
                    picker.selectedDateMillis?.let {
                        dateInput.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().format(editorDateFormat)
                    }
                    showDatePicker.value = false
                }) { Text("Übernehmen") }
            },
            dismissButton = { TextButton({ showDatePicker.value = false }) { Text("Abbrechen") } },
        ) { DatePicker(picker) }
    }

    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Beleg löschen?") },
            text = { Text("Der Einkauf wird mit allen Positionen entfernt.") },
            confirmButton = { TextButton({ confirmDelete.value = false; onDelete(receipt) }) { Text("Löschen", color = danger) } },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text("Abbrechen") } },
        )
    }
}

/**
 * Edits, adds or deletes one line. A line whose id the receipt does not hold is new and is
 * appended; only a stored line offers deletion. Numbers are checked here, on confirming.
 */
@Composable
private fun LineEditDialog(
    line: ReceiptLine,
    receipt: Receipt,
    categories: List<Category>,
    onChange: (Receipt) -> Unit,
    editingLine: MutableState<ReceiptLine?>,
) {
    val isNew = receipt.lines.none { it.id == line.id }
    val name = remember(line) { mutableStateOf(line.name) }
    val isFuel = remember(line) { mutableStateOf(line.isFuel) }
    val kind = remember(line) { mutableStateOf(line.kind) }
    val categoryMenu = remember(line) { mutableStateOf(false) }
    val categoryId = remember(line) { mutableStateOf(line.categoryId.orEmpty()) }
    val quantity = remember(line) { mutableStateOf(quantityText(line.quantity)) }
    val total = remember(line) { mutableStateOf(if (isNew) "" else Money.edit(line.totalCents)) }
    val fuelPrice = remember(line) { mutableStateOf(line.unitPriceMillis?.takeIf { line.isFuel }?.let(FuelPrice::edit).orEmpty()) }
    val amount = remember(line) { mutableStateOf(line.packageAmount?.let(::quantityText).orEmpty()) }
    val unit = remember(line) { mutableStateOf(line.packageUnit ?: "g") }
    val error = remember(line) { mutableStateOf<String?>(null) }
    val fuel = isFuel.value && kind.value == LineKind.ITEM

    AlertDialog(
        onDismissRequest = { editingLine.value = null },
        title = { Text(if (isNew) "Position hinzufügen" else "Position bearbeiten") },
        text = {
            ReceiptLineDialog(
                name, isFuel, fuel, kind, categoryMenu, categoryId, categories, quantity, total, fuelPrice, amount, unit, error,
                if (isNew) null else {
                    {
                        onChange(receipt.copy(lines = receipt.lines.filterNot { it.id == line.id }))
                        editingLine.value = null
                    }
                },
            )
        },
        confirmButton = {
            TextButton({
                val count = quantity.value.replace(',', '.').toDoubleOrNull()
                val cents = Money.parse(total.value)
                val price = FuelPrice.parse(fuelPrice.value)
                val content = amount.value.replace(',', '.').toDoubleOrNull()
                error.value = when {
                    name.value.isBlank() -> "Bitte eine Bezeichnung eingeben."
                    count == null || !count.isFinite() || count <= 0.0 -> "Bitte eine gültige Menge eingeben."
                    cents == null -> "Bitte einen gültigen Gesamtbetrag eingeben."
                    fuel && fuelPrice.value.isNotBlank() && price == null -> "Der Literpreis ist ungültig."
                    else -> null
                }
                if (error.value == null) {
                    val edited = line.copy(
                        name = name.value.trim(),
                        kind = kind.value,
                        isFuel = fuel,
                        categoryId = categoryId.value.ifBlank { null },
                        quantity = count!!,
                        totalCents = cents!!,
                        unitPriceCents = (cents / count).roundToLong(),
                        unitPriceMillis = if (fuel) price else null,
                        packageAmount = if (fuel) line.packageAmount else content.takeIf { kind.value == LineKind.ITEM },
                        packageUnit = if (fuel) line.packageUnit else unit.value.takeIf { content != null && kind.value == LineKind.ITEM },
                    )
                    onChange(receipt.copy(lines = if (isNew) receipt.lines + edited else receipt.lines.map { if (it.id == line.id) edited else it }))
                    editingLine.value = null
                }
            }) { Text("Übernehmen") }
        },
        dismissButton = { TextButton({ editingLine.value = null }) { Text("Abbrechen") } },
    )
}

@Composable
internal fun ColumnScope.PdfProgressCard(
    pdfProgress: String,
    onSkipPdfPage: () -> Unit,
    onCancelPdf: () -> Unit,
    pdfAction: MutableState<String?>,
) = with(ReceiptEditorPdfContent(pdfProgress, onSkipPdfPage, onCancelPdf, pdfAction)) { invoke() }

/** Shows the receipt photo, cropped until the user expands it. */
@Composable
internal fun ColumnScope.ReceiptImageCard(receipt: Receipt, imageExpanded: MutableState<Boolean>) {
    val bitmap = remember(receipt.imagePath) { receipt.imagePath?.let(BitmapFactory::decodeFile)?.asImageBitmap() }
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text("Bonfoto", style = MaterialTheme.typography.titleMedium)
        TextButton({ imageExpanded.value = !imageExpanded.value }) { Text(if (imageExpanded.value) "Verkleinern" else "Vergrößern") }
    }
    if (bitmap == null) {
        Text("Das Bild kann nicht angezeigt werden.", color = muted, style = MaterialTheme.typography.bodySmall)
    } else {
        Image(
            bitmap, "Bonfoto",
            Modifier.fillMaxWidth().then(if (imageExpanded.value) Modifier else Modifier.height(180.dp)).clip(RoundedCornerShape(12.dp)),
            contentScale = if (imageExpanded.value) ContentScale.FillWidth else ContentScale.Crop,
        )
    }
}

@Composable
internal fun ColumnScope.ReceiptDetailsCard(
    dateInput: MutableState<String>,
    receipt: Receipt,
    onChange: (Receipt) -> Unit,
    markets: List<String>,
    marketMenu: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
) = ReceiptEditorPurchaseContent(receipt, onChange, markets, dateInput, marketMenu, showDatePicker)

@Composable
internal fun ColumnScope.ReceiptNotesCard(notes: List<String>) = ReceiptEditorReviewContent(notes)

@Composable
internal fun ColumnScope.FuelHintCard() {
    Text("Kraftstoff im Bontext", color = pine, style = MaterialTheme.typography.titleSmall)
    Text(
        "Der Bon nennt Kraftstoff, aber keine Position ist als Kraftstoff markiert. Tippe die Position an und wähle „Kraftstoff“, damit Liter und Literpreis ausgewertet werden.",
        color = muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Lists the lines read from an invoice table. They are taken over only after the user has chosen
 * whether the table prices are net or gross, and only when InvoiceTable.adopt makes them agree with
 * the totals typed below.
 */
@Composable
internal fun ColumnScope.PreviewLinesCard(
    preview: InvoiceTablePreview,
    adoptedLines: List<ReceiptLine>,
    onChange: (Receipt) -> Unit,
    receipt: Receipt,
    categories: List<Category>,
    tableBasis: MutableState<InvoicePriceBasis>,
    tableBasisReviewed: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Text("Rechnungstabelle erkannt", style = MaterialTheme.typography.titleMedium)
    Text(
        when (preview.priceBasis) {
            InvoicePriceBasis.NET -> "Laut Rechnung sind die Preise netto. Bitte bestätige die Preisbasis."
            InvoicePriceBasis.GROSS -> "Laut Rechnung sind die Preise brutto. Bitte bestätige die Preisbasis."
            else -> "Die Rechnung nennt keine Preisbasis. Bitte wähle, ob die Preise netto oder brutto sind."
        },
        color = muted,
        style = MaterialTheme.typography.bodySmall,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(InvoicePriceBasis.NET to "Nettopreise", InvoicePriceBasis.GROSS to "Bruttopreise").forEach { (basis, label) ->
            FilterChip(
                tableBasisReviewed.value && tableBasis.value == basis,
                { tableBasis.value = basis; tableBasisReviewed.value = true },
                { Text(label) },
            )
        }
    }
    preview.lines.forEach { LineCard(it, categories) }
    Button(
        onClick = {
            error.value = when {
                !tableBasisReviewed.value -> "Bitte zuerst die Preisbasis wählen."
                adoptedLines.isEmpty() -> "Die Positionen passen nicht zu den Summen. Bitte Bonsumme, Netto und MwSt. vom Beleg eintragen."
                else -> null
            }
            if (error.value == null) onChange(receipt.copy(lines = adoptedLines))
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Positionen übernehmen") }
}

/** One line as name, details and amount; the details join quantity, kind, fuel price and category. */
@Composable
internal fun LineCard(line: ReceiptLine, categories: List<Category>) {
    Row(Modifier.fillMaxWidth().padding(16.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(line.name.ifBlank { "Ohne Bezeichnung" }, fontWeight = FontWeight.SemiBold)
            val details = listOfNotNull(
                if (line.isFuel) "${quantityText(line.quantity)} l" else "${quantityText(line.quantity)} ×",
                line.kind.takeIf { it != LineKind.ITEM }?.label,
                line.unitPriceMillis?.takeIf { line.isFuel }?.let(FuelPrice::format),
                categories.firstOrNull { it.id == line.categoryId }?.name,
            )
            Text(details.joinToString(" · "), color = muted, style = MaterialTheme.typography.bodySmall)
        }
        Text(Money.format(line.totalCents), Modifier.padding(start = 12.dp), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun ColumnScope.ReceiptTotalsCard(
    declared: MutableState<String>,
    tablePreview: InvoiceTablePreview?,
    receipt: Receipt,
    netTotal: MutableState<String>,
    vatTotal: MutableState<String>,
) = with(ReceiptEditorColumnContent(declared, tablePreview, receipt, netTotal, vatTotal)) { invoke() }

@Composable
internal fun RowScope.AddLineLabel() {
    Icon(Icons.Outlined.Add, null, Modifier.size(18.dp))
    Text("Position hinzufügen", Modifier.padding(start = 8.dp))
}

@Composable
internal fun RowScope.PasteButtonLabel(receipt: Receipt) = with(ReceiptEditorTextButtonContent(receipt)) { invoke() }

@Composable
internal fun SaveLabel() = Text("Trotzdem speichern")

internal fun declaredTotalLabel(): @Composable () -> Unit = { Text("Bonsumme laut Bon") }

internal fun declaredTotalPlaceholder(): @Composable () -> Unit = { Text("z. B. 23,47") }

internal fun netTotalLabel(): @Composable () -> Unit = { Text("Netto laut Bon") }

internal fun vatTotalLabel(): @Composable () -> Unit = { Text("MwSt. laut Bon") }
