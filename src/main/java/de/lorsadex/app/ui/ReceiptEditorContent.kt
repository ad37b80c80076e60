/*
 * Draws the review screen for a recognized receipt as a vertically scrolling column of cards.
 * Every state holder and callback comes in through the constructor, and invoke only reads them to
 * decide which cards to show. Cards appear only when their inputs exist: PDF progress when
 * pdfProgress is non-null, the image when the receipt has an imagePath, review notes when any are
 * produced, a fuel hint, and the table preview when tablePreview is set. Changes go back to the
 * caller in two ways: receipt edits pass through onChange, and UI requests are made by writing to
 * MutableState fields such as editingLineState and pasteTextState.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.InvoicePriceBasis
import de.lorsadex.app.domain.InvoiceTablePreview
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import de.lorsadex.app.domain.ReceiptReview

/**
 * Implements the composable function type (PaddingValues) -> Unit, so an instance can be passed
 * wherever a content lambda that receives insets is expected.
 */
internal class ReceiptEditorContent(
    private val pdfProgress: String?,
    private val receipt: Receipt,
    private val tablePreview: InvoiceTablePreview?,
    private val paymentOnly: Boolean,
    private val editingLineState: MutableState<ReceiptLine?>,
    private val pasteTextState: MutableState<Boolean>,
    private val onSkipPdfPage: () -> Unit,
    private val onCancelPdf: () -> Unit,
    private val pdfActionState: MutableState<String?>,
    private val imageExpandedState: MutableState<Boolean>,
    private val dateInputState: MutableState<String>,
    private val onChange: (Receipt) -> Unit,
    private val markets: List<String>,
    private val marketMenuState: MutableState<Boolean>,
    private val showDatePickerState: MutableState<Boolean>,
    private val adoptedTableLines: List<ReceiptLine>,
    private val categories: List<Category>,
    private val tableBasisState: MutableState<InvoicePriceBasis>,
    private val tableBasisReviewedState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val declaredState: MutableState<String>,
    private val netTotalState: MutableState<String>,
    private val vatTotalState: MutableState<String>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(insets: PaddingValues) {
        // The insets padding comes before verticalScroll, so the scrolling area stays inside the
        // insets. The horizontal and bottom padding come after it, so they scroll along with the
        // content.
        Column(
            Modifier
                .padding(insets)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp).padding(bottom = 24.dp),
            Arrangement.spacedBy(19.dp),
        ) {
            PageHeader(
                "Deine Kontrolle zählt", "Alles richtig erkannt?",
                "Prüfe die Angaben und tippe eine Position an, um sie zu ändern.",
            )

            if (pdfProgress != null) {
                AppCard { PdfProgressCard(pdfProgress, onSkipPdfPage, onCancelPdf, pdfActionState) }
            }

            if (receipt.imagePath != null) {
                AppCard { ReceiptImageCard(receipt, imageExpandedState) }
            }

            AppCard { ReceiptDetailsCard(dateInputState, receipt, onChange, markets, marketMenuState, showDatePickerState) }

            // Notes are recomputed only when the receipt key changes, not on every recomposition.
            val notes = remember(receipt) { ReceiptReview.notes(receipt) }

            if (notes.isNotEmpty()) {
                AppCard { ReceiptNotesCard(notes) }
            }

            // The hint is shown when the text mentions fuel but no recognized line is a fuel line
            val recognizedFromText = receipt.lines.isEmpty() ||
                receipt.lines.any { it.isFuel } ||
                !Regex("(?i)\\b(diesel|ultimate|kraftstoff|benzin|super\\s*(?:e5|e10|95|98))\\b").containsMatchIn(receipt.rawText)

            // An empty line list counts as recognized, so the hint needs at least one line, no
            // fuel line, and a case-insensitive match in rawText. For example, "SuperE10" matches
            // because of the optional whitespace.
            if (!recognizedFromText) {
                AppCard { FuelHintCard() }
            }

            // The preview count takes precedence even when the receipt already has lines. A
            // preview with 5 lines shows "5 Vorschläge"; with no preview and 3 lines it shows "3
            // erfasst".
            val resultCount = tablePreview?.let { "${it.lines.size} Vorschläge" } ?: "${receipt.lines.size} erfasst"

            SectionTitle("Positionen", resultCount)

            // Shown only when there are neither lines nor a preview. The title checks paymentOnly
            // before the declared total, while the body text only distinguishes paymentOnly.
            if (receipt.lines.isEmpty() && tablePreview == null) {
                EmptyCard(
                    Icons.Outlined.EditNote,
                    when {
                        paymentOnly -> "Zahlungsbeleg erkannt"
                        receipt.declaredTotalCents != null -> "Nur die Bonsumme erkannt"
                        else -> "Noch keine Positionen"
                    },
                    if (paymentOnly) {
                        "Der Terminalbeleg enthält keine Einkaufspositionen. Bitte wähle den zugehörigen Kassenbon aus."
                    } else {
                        "Artikel oder Kraftstoffdaten wurden noch nicht erkannt. Prüfe den Bontext oder ergänze die Positionen von Hand."
                    },
                )
            }

            if (tablePreview != null) {
                AppCard {
                    // The preview card gets onChange and errorState, so adopting table lines or
                    // reporting a problem goes through the same channels as the rest of the
                    // screen.
                    PreviewLinesCard(tablePreview, adoptedTableLines, onChange, receipt, categories, tableBasisState, tableBasisReviewedState, errorState)
                }
            }

            // Each line is wrapped in a clickable Surface, and a tap stores that exact line
            // instance in editingLineState.
            receipt.lines.forEach { line ->
                Surface(
                    onClick = { editingLineState.value = line },
                    shape = RoundedCornerShape(18.dp),
                    color = panel,
                ) {
                    LineCard(line, categories)
                }
            }

            // Adding a line reuses the editing state with a fresh ReceiptLine whose name is empty,
            // so new and existing lines go through the same editing path.
            OutlinedButton(
                onClick = {
                    editingLineState.value = ReceiptLine(name = "")
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
            ) {
                AddLineLabel()
            }

            AppCard { ReceiptTotalsCard(declaredState, tablePreview, receipt, netTotalState, vatTotalState) }

            // The error is read from state on each composition; null shows no text at all.
            val error = errorState.value

            error?.let { Text(it, color = danger, style = MaterialTheme.typography.bodyMedium) }
            // This button only raises pasteTextState; it does not touch the receipt itself.
            TextButton(onClick = {
                pasteTextState.value = true
            }) {
                PasteButtonLabel(receipt)
            }
        }
    }
}
