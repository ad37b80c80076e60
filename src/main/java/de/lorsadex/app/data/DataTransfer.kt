/*
 * Moves receipt data between the repository and user-chosen documents: CSV and XLSX exports, a ZIP
 * backup of a snapshot with its photos, and a restore that checks such a ZIP and imports it. Every
 * write goes through writeDocument, which renders into a cache file first and copies it to the
 * target URI afterwards. Backup gives each photo a random photos/ entry name and hands the
 * original-to-packaged map to BackupJson, so that restore can compare the JSON references with the
 * ZIP entries. Restore stages entries in a private cache directory, checks their count, names,
 * sizes and encoding, copies the photos into the image directory, then imports.
 */
package de.lorsadex.app.data

import android.content.Context
import android.net.Uri
import de.lorsadex.app.domain.Receipt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class DataTransfer(
    private val repository: ReceiptRepository,
    context: Context,
) {
    /**
     * The application context is kept instead of the passed one, so this object does not hold on
     * to a shorter-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * With a null selection every receipt of the current snapshot is exported; an empty list still
     * reaches writeDocument and the target file.
     */
    suspend fun exportCsv(uri: Uri, selection: List<Receipt>? = null) = withContext(Dispatchers.IO) {
        val selected = selection ?: repository.snapshot().receipts
        val categories = repository.categoriesSnapshot()
        writeDocument(uri) { output -> TabularExport.csv(output, selected, categories) }
    }

    /**
     * Uses the same selection rule as exportCsv, rendered as XLSX.
     */
    suspend fun exportXlsx(uri: Uri, selection: List<Receipt>? = null) = withContext(Dispatchers.IO) {
        val selected = selection ?: repository.snapshot().receipts
        val categories = repository.categoriesSnapshot()
        writeDocument(uri) { output -> TabularExport.xlsx(output, selected, categories) }
    }

    suspend fun backup(uri: Uri) = withContext(Dispatchers.IO) {
        val snapshot = repository.snapshot()
        // These counts are checked before any photo file is read.
        require(snapshot.receipts.size <= 20_000 && snapshot.markets.size <= 10_000) { "Zu viele Einkäufe oder Märkte für eine Sicherung." }
        val imageEntries = linkedMapOf<String, File>()
        val packageNames = linkedMapOf<String, String>()
        // distinct() packages a photo shared by several receipts only once, under one entry name.
        snapshot.receipts.mapNotNull(Receipt::imagePath).distinct().forEach { path ->
            val file = repository.managedImage(path)
            // File.length() is 0 for a missing file, so a missing photo fails here as well as an
            // empty one.
            require(file.length() in 1..MAX_PHOTO_BYTES) { "Ein Bonfoto ist leer oder größer als 25 MB." }
            // Unknown extensions fall back to bin, and a UUID has 36 hex-and-hyphen characters, so
            // every packaged name matches PHOTO_NAME on restore.
            val extension = file.extension.lowercase().takeIf { it in PHOTO_EXTENSIONS } ?: "bin"
            val packagedName = "photos/${UUID.randomUUID()}.$extension"
            imageEntries[packagedName] = file
            packageNames[path] = packagedName
        }
        val dataBytes = BackupJson.encode(snapshot, packageNames).toString().toByteArray()
        require(dataBytes.size <= MAX_JSON_BYTES) { "Die Sicherungsdaten sind zu groß." }
        // The +1 counts data.json; 20,000 photos plus it equals MAX_ENTRIES.
        require(imageEntries.size + 1 <= MAX_ENTRIES) { "Zu viele Fotos für eine Sicherung." }
        // This sums uncompressed sizes, the same quantity restore adds up in archiveBytes.
        require(imageEntries.values.sumOf(File::length) + dataBytes.size <= MAX_ARCHIVE_BYTES) {
            "Die Sicherung ist größer als 512 MB."
        }
        writeDocument(uri) { output ->
            ZipOutputStream(output).use { archive ->
                archive.putNextEntry(ZipEntry("data.json"))
                archive.write(dataBytes)
                archive.closeEntry()
                imageEntries.forEach { (packagedName, file) ->
                    archive.putNextEntry(ZipEntry(packagedName))
                    file.inputStream().use { it.copyTo(archive) }
                    archive.closeEntry()
                }
            }
        }
    }

    suspend fun restore(uri: Uri): Int = withContext(Dispatchers.IO) {
        val temporaryDirectory = File(appContext.cacheDir, "restore-${UUID.randomUUID()}").also {
            // mkdirs() is false if the directory already exists or cannot be made, and either case
            // stops the restore.
            check(it.mkdirs()) { "Die Wiederherstellung konnte nicht vorbereitet werden." }
        }
        val copiedFiles = mutableListOf<File>()
        // Copied photos are only removed when the import has not been started yet.
        var committed = false
        try {
            var rawJson: String? = null
            val photos = linkedMapOf<String, File>()
            var entryCount = 0
            var archiveBytes = 0L
            checkNotNull(appContext.contentResolver.openInputStream(uri)) { "Die Sicherung konnte nicht geöffnet werden." }.use { input ->
                ZipInputStream(input).use { archive ->
                    generateSequence(archive::getNextEntry).forEach { entry ->
                        entryCount += 1
                        // The count is checked before the entry is read, so the 20,002nd entry is
                        // rejected without copying it.
                        require(entryCount <= MAX_ENTRIES) { "Die Sicherung enthält zu viele Dateien." }
                        require(!entry.isDirectory) { "Ungültige Verzeichnisse in der Sicherung." }
                        val entryName = entry.name
                        val isData = entryName == "data.json"
                        // The entry name only serves as a map key and for its extension; staged
                        // files always get generated names.
                        require(isData || PHOTO_NAME.matches(entryName)) { "Ungültiger Dateipfad in der Sicherung." }
                        // Rejects a photo name seen twice or a second data.json.
                        require(entryName !in photos && !(isData && rawJson != null)) { "Doppelte Dateien in der Sicherung." }
                        val temporaryFile = File.createTempFile("incoming-", ".tmp", temporaryDirectory)
                        val limit = if (isData) MAX_JSON_BYTES.toLong() else MAX_PHOTO_BYTES
                        // copyLimited reads only to the end of the current entry, applying the
                        // per-entry limit; the 512 MB limit is kept across entries by
                        // archiveBytes.
                        val written = temporaryFile.outputStream().use { output -> archive.copyLimited(output, limit) }
                        archiveBytes += written
                        require(archiveBytes <= MAX_ARCHIVE_BYTES) { "Die Sicherung ist größer als 512 MB." }
                        require(written > 0) { "Eine Datei in der Sicherung ist leer." }
                        if (isData) {
                            val decoder = Charsets.UTF_8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                            // REPORT makes invalid UTF-8 throw instead of being silently replaced.
                            rawJson = decoder.decode(ByteBuffer.wrap(temporaryFile.readBytes())).toString()
                        } else {
                            photos[entryName] = temporaryFile
                        }
                        archive.closeEntry()
                    }
                }
            }
            val payload = checkNotNull(rawJson) { "Die Sicherung enthält keine Einkaufsdaten." }
            val parsed = BackupJson.decode(JSONObject(payload))
            val declaredPhotos = parsed.receipts.mapNotNull(Receipt::imagePath).toSet()
            // Set equality requires each reference to have an entry and each photo entry to be
            // referenced.
            require(declaredPhotos == photos.keys) { "Die Fotodateien und Fotoreferenzen der Sicherung stimmen nicht überein." }
            repository.imageDirectory.mkdirs()
            // Keys are entry names and values are new absolute paths; the extension comes from the
            // entry name, so the regex limits it to five values.
            val restoredPaths = photos.mapValues { (entryName, temporaryFile) ->
                val extension = entryName.substringAfterLast('.')
                // The file is recorded before copying, so a partly copied file is deleted too if
                // the copy fails.
                File(repository.imageDirectory, "${UUID.randomUUID()}.$extension").also(copiedFiles::add).also(temporaryFile::copyTo).absolutePath
            }
            val restored = parsed.copy(
                receipts = parsed.receipts.map { receipt ->
                    receipt.copy(imagePath = receipt.imagePath?.let { reference -> restoredPaths.getValue(reference) })
                }
            )
            committed = true
            repository.importSnapshot(restored)
            restored.receipts.size
        } finally {
            if (!committed) copiedFiles.forEach(File::delete)
            // The staging directory is deleted on success and on failure alike.
            temporaryDirectory.deleteRecursively()
        }
    }

    /**
     * Rendering finishes in a cache file before the target is opened, so a writer that throws
     * leaves the target untouched.
     */
    private fun writeDocument(uri: Uri, writer: (OutputStream) -> Unit) {
        val temporaryFile = File.createTempFile("lorsadex-export-", ".tmp", appContext.cacheDir)
        try {
            temporaryFile.outputStream().buffered().use(writer)
            // Mode "wt" truncates the target, so a shorter export leaves no old bytes behind.
            checkNotNull(appContext.contentResolver.openOutputStream(uri, "wt")) { "Die Zieldatei konnte nicht geöffnet werden." }.use { output ->
                temporaryFile.inputStream().use { input -> input.copyTo(output) }
            }
        } finally {
            temporaryFile.delete()
        }
    }

    companion object {
        /**
         * 25 MiB, that is 26,214,400 bytes.
         */
        private const val MAX_PHOTO_BYTES = 25L * 1_024 * 1_024
        private const val MAX_JSON_BYTES = 32 * 1_024 * 1_024
        /**
         * Room for 20,000 photos plus data.json.
         */
        private const val MAX_ENTRIES = 20_001
        private const val MAX_ARCHIVE_BYTES = 512L * 1_024 * 1_024
        private val PHOTO_EXTENSIONS = setOf("jpg", "png", "webp", "heic", "bin")
        internal val PHOTO_NAME = Regex("""photos/[a-zA-Z0-9_-]{1,100}\.(jpg|png|webp|heic|bin)""")

        /**
         * Returns the bytes copied; the check runs before each write, so at most limit bytes reach
         * output, and an entry of exactly limit bytes passes.
         */
        private fun ZipInputStream.copyLimited(output: OutputStream, limit: Long): Long {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0L
            while (true) {
                val read = read(buffer)
                if (read < 0) break
                total += read
                require(total <= limit) { "Eine Datei in der Sicherung ist zu groß." }
                output.write(buffer, 0, read)
            }
            return total
        }
    }
}
