/*
 * Holds the receipt editor state and runs every user action that reads, imports, saves or deletes
 * receipts. Most actions go through runTask, which shows a label in busy and turns any failure
 * into a line on messages. A PDF import keeps pdfDocument, pdfQueue and pdfPageFile between calls:
 * importPdf opens the file, loadPdfPage renders and reads one page into draft, and save or
 * skipPdfPage move to the next page until the queue finishes or cancelPdfImport closes it. Stored
 * receipts are shown only after Categorization.apply has run on them with the current categories
 * and rules.
 */
package de.lorsadex.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.lorsadex.app.data.DataTransfer
import de.lorsadex.app.data.ReceiptRepository
import de.lorsadex.app.domain.Categorization
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.PdfReviewQueue
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptParser
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val repository = ReceiptRepository(application)
    val transfer = DataTransfer(repository, application)

    val categories = repository.categories.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), CategoryDefaults.all
    )
    /**
     * Eagerly, because nothing outside this class collects this private flow, and enrich's default
     * argument reads its value; with WhileSubscribed it could stay at emptyMap.
     */
    private val categoryRules = repository.categoryRules.stateIn(
        viewModelScope, SharingStarted.Eagerly, emptyMap()
    )
    /**
     * Recomputed whenever receipts, categories or rules emit, so stored receipts pick up a changed
     * rule or category without being saved again.
     */
    val receipts = combine(repository.receipts, repository.categories, repository.categoryRules) { receipts, categories, rules ->
        receipts.map { it.enrich(rules, categories) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val markets = repository.markets.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means no editor is open; otherwise it is the receipt being edited or scanned.
     */
    val draft = MutableStateFlow<Receipt?>(null)
    /**
     * Label of the running task; while it is non-null, runTask ignores new tasks.
     */
    val busy = MutableStateFlow<String?>(null)
    /**
     * The buffer lets emit return at once while up to four messages wait for a slow collector;
     * the last one is replayed until the screen shows it, so a message sent at start is not lost.
     */
    val messages = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)
    val pdfProgress = MutableStateFlow<String?>(null)

    private val pdfImporter = PdfReceiptImporter(application)
    /**
     * These three fields are set only while a PDF import is running and are reset together in
     * closePdf.
     */
    private var pdfDocument: PdfDocumentInfo? = null
    private var pdfQueue: PdfReviewQueue? = null
    private var pdfPageFile: File? = null

    fun newManual() { draft.value = Receipt() }
    fun edit(receipt: Receipt) { draft.value = receipt.enrich() }
    fun closeEditor() {
        // During a PDF import, closing the editor ends the whole import, not only the current
        // page.
        if (pdfDocument != null) cancelPdfImport() else draft.value = null
    }
    fun update(receipt: Receipt) { draft.value = receipt }

    fun scan(uri: Uri) = runTask("Bon wird auf diesem Gerät gelesen …") {
        scanImage(uri)
    }

    fun importPdf(uri: Uri) = runTask("PDF wird auf diesem Gerät geöffnet …") {
        // A failed check throws, and runTask catches it and shows this text as a message.
        check(pdfDocument == null && draft.value == null) { "Bitte zuerst den offenen Beleg abschließen." }
        val document = pdfImporter.open(uri)
        pdfDocument = document
        pdfQueue = PdfReviewQueue(document.pageCount)
        loadPdfPage()
    }

    fun skipPdfPage() = runTask("Nächste PDF-Seite wird vorbereitet …") {
        advancePdf(saved = false)
    }

    fun cancelPdfImport() = runTask("PDF-Import wird beendet …") {
        // Read before closePdf clears the queue; with no queue the count is 0.
        val saved = pdfQueue?.saved ?: 0
        closePdf()
        draft.value = null
        messages.emit("PDF-Import beendet. $saved Einkäufe bleiben gespeichert.")
    }

    private suspend fun loadPdfPage() {
        val document = checkNotNull(pdfDocument)
        val queue = checkNotNull(pdfQueue)
        check(!queue.finished)
        // pageIndex is zero-based, so index 0 of a 3-page file shows "Seite 1 von 3".
        pdfProgress.value = "Seite ${queue.pageIndex + 1} von ${queue.pageCount} · ${queue.saved} gespeichert · ${queue.skipped} übersprungen"
        // Replaces runTask's label for the page read; runTask's finally still resets it to null.
        busy.value = "PDF-Seite ${queue.pageIndex + 1} von ${queue.pageCount} wird gelesen …"
        draft.value = Receipt()
        val page = pdfImporter.renderPage(document, queue.pageIndex)
        pdfPageFile = page
        readImage(page.absolutePath)
    }

    private suspend fun advancePdf(saved: Boolean) {
        val queue = pdfQueue ?: return
        val next = queue.advance(saved)
        pdfQueue = next
        // The rendered page file is deleted either way; save has already copied it if the page was
        // kept.
        pdfPageFile?.let { withContext(Dispatchers.IO) { it.delete() } }
        pdfPageFile = null
        if (next.finished) {
            closePdf()
            draft.value = null
            messages.emit("PDF abgeschlossen: ${next.saved} Einkäufe gespeichert, ${next.skipped} Seiten übersprungen.")
        } else {
            loadPdfPage()
        }
    }

    private suspend fun closePdf() {
        // The fields are cleared before close is called, so the import state is already reset even
        // if close throws.
        val document = pdfDocument
        pdfDocument = null
        pdfQueue = null
        pdfPageFile = null
        pdfProgress.value = null
        document?.let { pdfImporter.close(it) }
    }

    fun scanExample() = runTask("Beispielbon wird auf diesem Gerät gelesen …") {
        val image = withContext(Dispatchers.IO) {
            File(getApplication<Application>().cacheDir, "beispielbon.png").also { file ->
                getApplication<Application>().assets.open("beispielbon.png").use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
            }
        }
        try {
            scanImage(Uri.fromFile(image))
        } finally {
            // Runs even if the scan fails, so a draft with id "abc" becomes "demo-scan-abc".
            draft.value?.let { current ->
                draft.value = current.copy(id = "demo-scan-${current.id}")
            }
        }
    }

    private suspend fun scanImage(uri: Uri) {
        val imagePath = repository.copyImage(uri)
        readImage(imagePath)
    }

    private suspend fun readImage(imagePath: String) {
        // The draft holds only the image path until text recognition returns.
        draft.value = Receipt(imagePath = imagePath)
        val text = ReceiptScanner(getApplication()).recognize(imagePath)
        draft.value = ReceiptParser.parse(text, imagePath).enrich(preserveExisting = false)
        if (text.isBlank()) {
            messages.emit("Kein Text erkannt. Du kannst die Angaben von Hand ergänzen.")
        }
    }

    /**
     * Parses text the user typed, keeping id, createdAt and confirmed from the current draft; with
     * no draft, a new random id and the current time are used.
     */
    fun parseText(text: String) {
        val previous = draft.value
        val parsed = ReceiptParser.parse(text, previous?.imagePath).enrich(preserveExisting = false)
        draft.value = parsed.copy(
            id = previous?.id ?: UUID.randomUUID().toString(),
            createdAt = previous?.createdAt ?: System.currentTimeMillis(),
            confirmed = previous?.confirmed ?: false
        )
    }

    fun save(receipt: Receipt, addMarket: Boolean) = runTask("Einkauf wird gespeichert …") {
        // Rendered PDF pages are temporary, so keep a copy of the page image.
        val receiptToSave = if (pdfDocument != null && receipt.imagePath != null) {
            // copyImage returns the path of the copy, which replaces the temporary page path.
            receipt.copy(imagePath = repository.copyImage(Uri.fromFile(File(receipt.imagePath))))
        } else {
            receipt
        }
        if (addMarket) repository.addMarket(receipt.market.trim())
        // Every saved receipt is marked confirmed and stored with a trimmed market name, after
        // categorization runs again.
        repository.save(receiptToSave.copy(market = receiptToSave.market.trim(), confirmed = true).enrich())
        if (pdfDocument != null) {
            // In PDF mode the editor moves on to the next page instead of closing.
            advancePdf(saved = true)
        } else {
            draft.value = null
            messages.emit("Einkauf gespeichert")
        }
    }

    fun delete(receipt: Receipt) = runTask("Beleg wird gelöscht …") {
        repository.delete(receipt.id)
        // Closes the editor only if it shows the receipt that was just deleted.
        if (draft.value?.id == receipt.id) draft.value = null
        messages.emit("Beleg gelöscht")
    }

    fun demo() = runTask("Beispiele werden angelegt …") {
        repository.seedDemo()
        messages.emit("Beispieldaten sind bereit")
    }

    fun clearDemo() = runTask("Beispiele werden entfernt …") {
        repository.clearDemo()
        messages.emit("Beispieldaten entfernt")
    }

    fun saveCategory(category: Category) = runTask("Kategorie wird gespeichert …") {
        repository.saveCategory(category)
        messages.emit("Kategorie gespeichert")
    }

    /**
     * A null ids list exports all receipts. Values are read with first() instead of the
     * StateFlows, so the result does not depend on a subscriber. If any id is missing the call
     * throws, and it also throws for repeated ids: ["a","a"] selects one receipt against a size of
     * 2.
     */
    suspend fun receiptsForExport(ids: List<String>?): List<Receipt> {
        val categories = repository.categoriesSnapshot()
        val rules = repository.categoryRules.first()
        val allReceipts = repository.receipts.first().map { it.enrich(rules, categories) }
        if (ids == null) return allReceipts
        val selected = allReceipts.filter { it.id in ids }
        require(selected.size == ids.size) { "Die ausgewählten Belege sind nicht mehr vollständig vorhanden. Bitte die Auswertung erneut öffnen." }
        return selected
    }

    /**
     * The defaults read the current StateFlow values, so a caller without its own lists gets
     * whatever the flows hold at that moment.
     */
    private fun Receipt.enrich(
        rules: Map<String, String> = categoryRules.value,
        categories: List<Category> = this@AppViewModel.categories.value,
        preserveExisting: Boolean = true
    ): Receipt = Categorization.apply(this, rules, categories, preserveExisting)

    /**
     * Runs block in viewModelScope, with label shown in busy for the whole run.
     */
    fun runTask(label: String, block: suspend () -> Unit) {
        if (busy.value != null) return
        viewModelScope.launch {
            busy.value = label
            try {
                block()
            } catch (exception: Exception) {
                // Cancellation is rethrown so the coroutine still stops; every other exception
                // becomes a message, with a generic text when it has none.
                if (exception is CancellationException) throw exception
                messages.emit(exception.message?.let { "Das hat nicht geklappt: $it" }
                    ?: "Das hat nicht geklappt. Bitte erneut versuchen.")
            } finally {
                busy.value = null
            }
        }
    }
}
