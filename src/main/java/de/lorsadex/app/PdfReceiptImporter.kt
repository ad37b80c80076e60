/*
 * Copies a PDF picked through a content URI into its own cache subdirectory and checks its size,
 * signature and page count. It returns a PdfDocumentInfo that later calls use to render single
 * pages to PNG files and finally to delete everything. open, renderPage and close each run on the
 * IO dispatcher under one Mutex, which guards the map from source path to import directory.
 * Callers open first, render any pages, then close; renderPage rejects documents that open did not
 * register. Failures reach callers as PdfImportException, except cancellation and failed require
 * checks.
 */
package de.lorsadex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 64 × 1024 × 1024 = 67,108,864 bytes, enforced by copyLimited while streaming rather than by
 * asking for a size up front.
 */
private const val MAX_PDF_BYTES = 64L * 1024 * 1024

class PdfReceiptImporter(context: Context) {
    private val resolver = context.applicationContext.contentResolver
    /**
     * Canonical, because ownedDocument and removeDirectory require a directory's parentFile to
     * equal this value.
     */
    private val imports = File(context.applicationContext.cacheDir, "pdf-imports").canonicalFile
    /**
     * Keyed by the canonical path of each source.pdf, the same path stored in the returned info;
     * read and changed only under lock.
     */
    private val documents = mutableMapOf<String, OwnedDocument>()
    /**
     * Serialises whole operations, so a page cannot render while close deletes its directory;
     * withLock is not reentrant, which is why open calls close only after leaving the lock.
     */
    private val lock = Mutex()

    suspend fun open(uri: Uri): PdfDocumentInfo {
        // Set only once the document is registered, because withContext can still throw
        // CancellationException after its block has returned, and that registration must then be
        // undone.
        var completed: PdfDocumentInfo? = null
        try {
            return withContext(Dispatchers.IO) {
                lock.withLock {
                    // The random name keeps imports apart, and the "import-" prefix is required by
                    // removeDirectory.
                    val directory = File(imports, "import-${UUID.randomUUID()}")
                    try {
                        if (!directory.mkdirs()) {
                            throw PdfImportException("Der PDF-Import konnte nicht vorbereitet werden.")
                        }
                        val source = File(directory, "source.pdf")
                        copyLimited(uri, source)
                        // The PDF signature must appear within the first kilobyte.
                        val header = source.inputStream().use { input ->
                            ByteArray(1024).let { buffer ->
                                val read = input.read(buffer)
                                // ISO_8859_1 turns each byte into exactly one char, so the
                                // signature is found without decoding errors; an empty file yields
                                // "" and fails the check.
                                if (read < 0) "" else String(buffer, 0, read, Charsets.ISO_8859_1)
                            }
                        }
                        if (!header.contains("%PDF-")) {
                            throw PdfImportException("Die Datei ist keine lesbare PDF-Datei oder ist beschädigt.")
                        }
                        // Building a PdfRenderer also parses the file, so password-protected or
                        // broken PDFs fail here with a specific message.
                        val pageCount = withRenderer(source) { it.pageCount }
                        if (pageCount <= 0) throw PdfImportException("Die PDF-Datei enthält keine lesbaren Seiten.")
                        // Last cancellation point before registration, so a cancelled import is
                        // cleaned up by the catch below instead of entering the map.
                        coroutineContext.ensureActive()
                        val info = PdfDocumentInfo(source.canonicalPath, pageCount)
                        documents[info.filePath] = OwnedDocument(info, directory)
                        completed = info
                        info
                    } catch (exception: Exception) {
                        // runCatching keeps a failing cleanup from replacing the original
                        // exception.
                        runCatching { removeDirectory(directory) }
                        when (exception) {
                            is CancellationException -> throw exception
                            is PdfImportException -> throw exception
                            is SecurityException -> throw PdfImportException("Der Zugriff auf die PDF-Datei wurde verweigert. Bitte die Datei erneut auswählen.", exception)
                            else -> throw PdfImportException("Die PDF-Datei konnte nicht eingelesen werden.", exception)
                        }
                    }
                }
            }
        } catch (exception: CancellationException) {
            // An import that finished before the cancellation is released again.
            completed?.let { close(it) }
            throw exception
        }
    }

    /**
     * Returns a new PNG inside the document's import directory, so close deletes it too; pageIndex
     * is zero-based while the name is one-based, e.g. index 0 gives "page-1-….png".
     */
    suspend fun renderPage(document: PdfDocumentInfo, pageIndex: Int): File = withContext(Dispatchers.IO) {
        lock.withLock {
            // Checked against the count stored at open; the renderer re-checks against the file
            // itself.
            require(pageIndex in 0 until document.pageCount) { "Diese PDF-Seite ist nicht vorhanden." }
            val owned = ownedDocument(document)
            var output: File? = null
            try {
                withRenderer(File(document.filePath)) { renderer ->
                    require(pageIndex < renderer.pageCount) { "Diese PDF-Seite ist nicht vorhanden." }
                    renderer.openPage(pageIndex).use { page ->
                        val bitmap = createPdfPageBitmap(page.width, page.height)
                        try {
                            // Cancellation is checked around each slow step; a cancellation after
                            // writing still lands in the catch, which deletes the file.
                            coroutineContext.ensureActive()
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            coroutineContext.ensureActive()
                            // createTempFile adds a random part, so rendering the same page twice
                            // never overwrites an earlier file.
                            val cacheFile = File.createTempFile("page-${pageIndex + 1}-", ".png", owned.directory)
                            // Recorded before writing so the catch can delete a partial file.
                            output = cacheFile
                            cacheFile.outputStream().use { stream ->
                                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                                    throw PdfImportException("Die PDF-Seite konnte nicht als Bild gespeichert werden.")
                                }
                            }
                            coroutineContext.ensureActive()
                            cacheFile
                        } finally {
                            // Frees the pixel memory whether rendering and saving succeeded or
                            // failed.
                            bitmap.recycle()
                        }
                    }
                }
            } catch (exception: Exception) {
                output?.delete()
                when (exception) {
                    is CancellationException -> throw exception
                    is IllegalArgumentException -> throw exception
                    is PdfImportException -> throw exception
                    else -> throw PdfImportException("Die PDF-Seite konnte nicht dargestellt werden.", exception)
                }
            }
        }
    }

    /**
     * NonCancellable lets cleanup finish for a cancelled caller and for open's cancellation
     * handler. Unknown paths are ignored, so a second close does nothing. The map entry is removed
     * only after deletion succeeds, so a failed close can be retried.
     */
    suspend fun close(document: PdfDocumentInfo): Unit = withContext(NonCancellable + Dispatchers.IO) {
        lock.withLock {
            val owned = documents[document.filePath] ?: return@withLock
            require(owned.info == document) { "Diese PDF-Datei gehört nicht zu diesem Import." }
            removeDirectory(owned.directory)
            documents.remove(document.filePath)
        }
    }

    private suspend fun copyLimited(uri: Uri, target: File) {
        // use accepts a null stream, so the null check inside still runs and nothing is closed.
        resolver.openInputStream(uri).use { input ->
            if (input == null) throw PdfImportException("Die PDF-Datei konnte nicht geöffnet werden.")
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    coroutineContext.ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    // A zero-length read loops back to the cancellation check instead of counting.
                    if (count == 0) continue
                    // Written as a subtraction so total + count cannot overflow; with total
                    // 67,100,000 and count 65,536 the bound is 67,043,328, so the copy stops,
                    // while exactly 64 MiB passes.
                    if (total > MAX_PDF_BYTES - count) {
                        throw PdfImportException("Die PDF-Datei ist zu groß. Erlaubt sind höchstens 64 MiB.")
                    }
                    output.write(buffer, 0, count)
                    total += count
                }
            }
        }
    }

    /**
     * Requires the registered info to match, the directory path to contain no symbolic links, to
     * sit directly under imports, and the file to resolve to its source.pdf and still exist.
     */
    private fun ownedDocument(document: PdfDocumentInfo): OwnedDocument {
        val owned = documents[document.filePath]
        require(
            owned != null &&
                owned.info == document &&
                owned.directory.canonicalFile == owned.directory.absoluteFile &&
                owned.directory.parentFile == imports &&
                File(document.filePath).canonicalFile == File(owned.directory, "source.pdf") &&
                File(document.filePath).isFile,
        ) { "Diese PDF-Datei gehört nicht zu diesem Import oder ist nicht mehr vorhanden." }
        return owned
    }

    /**
     * Deletes only direct children named "import-…" of an unchanged imports directory, bottom-up;
     * a missing directory is not an error.
     */
    private fun removeDirectory(directory: File) {
        val absolute = directory.absoluteFile
        require(
            absolute.parentFile == imports &&
                directory.name.startsWith("import-") &&
                imports.canonicalFile == imports,
        ) { "Dieser Ordner gehört nicht zum PDF-Import." }
        if (!Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) return
        Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                // A failure while listing a directory stops the walk, leaving the remaining files
                // in place.
                if (exc != null) throw exc
                Files.delete(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }

    /**
     * Opens the file read-only, maps a password error and a parse error to PdfImportException, and
     * closes renderer then descriptor after action; inline lets action call suspend functions such
     * as ensureActive.
     */
    private inline fun <T> withRenderer(file: File, action: (PdfRenderer) -> T): T {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            val renderer = try {
                PdfRenderer(descriptor)
            } catch (exception: SecurityException) {
                throw PdfImportException("Die PDF-Datei ist passwortgeschützt. Bitte eine PDF ohne Passwort auswählen.", exception)
            } catch (exception: IOException) {
                throw PdfImportException("Die PDF-Datei ist beschädigt oder kann nicht gelesen werden.", exception)
            }
            return renderer.use(action)
        }
    }

    /**
     * Data-class equality is not used; only info is compared.
     */
    private data class OwnedDocument(val info: PdfDocumentInfo, val directory: File)

}

/** An opened PDF: the canonical path of its copied source.pdf and its page count. */
data class PdfDocumentInfo(val filePath: String, val pageCount: Int)

/** A PDF import failure with a message that can be shown to the user. */
class PdfImportException(message: String, cause: Throwable? = null) : Exception(message, cause)


/*
 * Computes a bounded bitmap size for a PDF page and allocates a white ARGB bitmap of that size,
 * ready for the page to be rendered onto it.
 */
internal const val PDF_IMPORT_MAX_BYTES = 64L * 1024L * 1024L

// Scales the page so its long edge stays within 3000 px and its area within 6 megapixels.
internal fun pdfPageDimensions(pageWidth: Int, pageHeight: Int): Pair<Int, Int> {
    require(pageWidth > 0 && pageHeight > 0) { "Die PDF-Seite hat keine gültige Größe." }
    val byLongEdge = 3_000.0 / maxOf(pageWidth, pageHeight)
    // Both limits can exceed 1, so small pages get upscaled; for a 600×800 page the long edge
    // allows 3.75 and the pixel budget sqrt(12.5) ≈ 3.54, giving 2121×2828.
    val byPixelBudget = sqrt(6_000_000.0 / (pageWidth.toDouble() * pageHeight.toDouble()))
    val scale = min(byLongEdge, byPixelBudget)
    // Truncation can round a very thin side down to 0, which max(1, …) prevents.
    return max(1, (pageWidth * scale).toInt()) to max(1, (pageHeight * scale).toInt())
}

internal fun createPdfPageBitmap(pageWidth: Int, pageHeight: Int): Bitmap {
    val (width, height) = pdfPageDimensions(pageWidth, pageHeight)
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        // A new bitmap starts fully transparent, so transparent page areas would not come out
        // white without this fill.
        eraseColor(Color.WHITE)
    }
}
