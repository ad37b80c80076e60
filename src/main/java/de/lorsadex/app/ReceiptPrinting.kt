/*
 * Prints a text report of receipts through the Android print framework. receiptPrintRows builds
 * the lines and wraps them, then printReceipts splits them into fixed pages. The adapter reports
 * the page count in onLayout and draws the chosen pages into a PdfDocument in onWrite. Both
 * callbacks share the same precomputed page list, so the counts agree.
 */
package de.lorsadex.app

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.FuelPrice
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt
import java.io.FileOutputStream
import java.math.BigDecimal

/**
 * Builds a header with count and grand total, then one block per receipt in date order, then a
 * footer line.
 */
internal fun receiptPrintRows(
    receipts: List<Receipt>,
    categories: List<Category> = CategoryDefaults.all,
): List<String> = buildList {
    add("Lorsadex · Auswertung deiner Einkäufe")
    // The grand total sums the item-based totalCents, not the totals printed on the receipts.
    add("${receipts.size} Belege · Gesamt ${Money.format(receipts.sumOf { it.totalCents })}")
    add("")
    for (receipt in receipts.sortedBy { it.date }) {
        add("${receipt.date}  |  ${receipt.market}  |  Positionssumme ${Money.format(receipt.totalCents)}")
        // Missing net, VAT or gross amounts are printed as "nicht erkannt" rather than left blank.
        add("  Bon-Netto: ${receipt.netTotalCents?.let(Money::format) ?: "nicht erkannt"}")
        add("  MwSt.: ${receipt.vatTotalCents?.let(Money::format) ?: "nicht erkannt"}")
        add("  Bon-Brutto: ${receipt.declaredTotalCents?.let(Money::format) ?: "nicht erkannt"}")
        for (line in receipt.lines) {
            // Trailing zeros are dropped and the point becomes a comma, so 2.50 prints as 2,5 and
            // 3.0 as 3.
            val quantity = BigDecimal.valueOf(line.quantity)
                .stripTrailingZeros()
                .toPlainString()
                .replace('.', ',')
            if (line.isFuel) {
                add("  Kraftstoff: ${line.name}")
                val unitPrice = line.unitPriceMillis?.let { " × ${FuelPrice.format(it)}" } ?: " · Literpreis nicht erfasst"
                add("  $quantity l$unitPrice · Gesamt ${Money.format(line.totalCents)}")
            } else {
                // Charge lines are prefixed so surcharges stand apart from purchased items.
                val label = if (line.kind == LineKind.CHARGE) "Zuschlag: ${line.name}" else line.name
                add("  $quantity × $label  ·  ${Money.format(line.totalCents)}")
            }
            add("    Kategorie: ${CategoryDefaults.label(line.categoryId, categories)}")
        }
        add("")
    }
    add("Ausgaben einschließlich Pfand, Rabatten und Zuschlägen. Eigene erfasste Einkaufspreise.")
}.flatMap { line -> if (line.length <= 83) listOf(line) else line.chunked(83) }

fun printReceipts(
    context: Context,
    receipts: List<Receipt>,
    categories: List<Category> = CategoryDefaults.all,
) {
    val rows = receiptPrintRows(receipts, categories)
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    val adapter = object : PrintDocumentAdapter() {
        // With 44 rows spaced 16 pt from y=48, the last baseline is 736, leaving room for the
        // footer at 808.
        private val pages = rows.chunked(44)

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            // A cancelled layout must be reported, or the framework waits for a result.
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled()
            } else {
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder("Lorsadex-Auswertung.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pages.size)
                        .build(),
                    true,
                )
            }
        }

        override fun onWrite(
            pageRanges: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal,
            callback: WriteResultCallback,
        ) {
            // The document is closed in finally on every path, including cancellation and failure.
            val document = PdfDocument()
            try {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(23, 47, 40)
                    textSize = 11f
                    typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                }
                // Only the pages actually drawn are reported back to the framework.
                val writtenRanges = mutableListOf<PageRange>()
                pages.forEachIndexed { index, pageRows ->
                    val pageNumber = index + 1
                    if (cancellationSignal.isCanceled) {
                        callback.onWriteCancelled()
                        // This returns from onWrite itself, so nothing is written to the
                        // destination.
                        return
                    }
                    // Page ranges are zero-based, matching index.
                    val selected = pageRanges.any { index in it.start..it.end }
                    if (!selected) return@forEachIndexed
                    // 595×842 points is A4 at 72 points per inch.
                    val pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
                    val page = document.startPage(pageInfo)
                    pageRows.forEachIndexed { rowIndex, row ->
                        page.canvas.drawText(row, 38f, 48f + rowIndex * 16f, paint)
                    }
                    page.canvas.drawText("Lorsadex · Seite $pageNumber / ${pages.size}", 38f, 808f, paint)
                    document.finishPage(page)
                    // Each written page is reported as its own one-page range.
                    writtenRanges += PageRange(index, index)
                }
                FileOutputStream(destination.fileDescriptor).use(document::writeTo)
                callback.onWriteFinished(writtenRanges.toTypedArray())
            } catch (error: Exception) {
                // A fallback text is used when the exception carries no message.
                callback.onWriteFailed(error.message ?: "Druckdatei konnte nicht erstellt werden.")
            } finally {
                document.close()
            }
        }
    }

    // A4 in colour is only the suggested default; the user may change it in the print dialog.
    printManager.print(
        "Lorsadex-Auswertung",
        adapter,
        PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build(),
    )
}
