/*
 * Stores receipts, markets, categories and learned item-to-category rules in the Room database,
 * exposes them as flows, and validates data before writing it. Writes first pass the companion's
 * checks (validateReceipt, validateCategories, validateCategoryRules), and changes that touch
 * several tables run inside withTransaction, so a failing require rolls the whole change back.
 * saveWithinTransaction is the shared receipt write path for save, seedDemo and importSnapshot,
 * and is called only from inside a transaction. Receipt photos are copied into a private image
 * directory, and managedImage checks that a stored path still resolves to a file inside it.
 */
package de.lorsadex.app.data

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import de.lorsadex.app.domain.Categorization
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.io.File
import java.time.LocalDate
import java.util.UUID

class ReceiptRepository(context: Context) {
    private val appContext = context.applicationContext
    private val database = ReceiptDatabase.get(appContext)

    /**
     * Each emission maps the full list of stored rows to domain receipts; no extra sorting or
     * filtering happens here.
     */
    val receipts: Flow<List<Receipt>> = database.receipts().observe().map { rows -> rows.map(StoredReceipt::toDomain) }
    val markets: Flow<List<String>> = database.markets().observe()
    /**
     * Falls back to CategoryDefaults.all while the category table is empty, the same fallback
     * categoriesSnapshot uses.
     */
    val categories: Flow<List<Category>> =
        database.categories().observe().map { it.map(CategoryEntity::toDomain).ifEmpty { CategoryDefaults.all } }
    /**
     * Turns the rule rows into a lookup from normalized item key to category id; if two rows
     * shared a key, the later one would win in the map.
     */
    val categoryRules: Flow<Map<String, String>> =
        database.categories().observeRules().map { rows -> rows.associate { it.key to it.categoryId } }
    /**
     * Builds a new File on each access; the directory is created only by copyImage's mkdirs.
     */
    internal val imageDirectory: File
        get() = File(appContext.filesDir, "receipt_images")

    suspend fun save(receipt: Receipt) {
        validateReceipt(receipt)
        database.withTransaction {
            // The ids are read inside the transaction, so the check and the write see the same
            // table; no defaults are added here, so with an empty table any line that carries a
            // category id fails the check.
            val categoryIds = database.categories().all().mapTo(mutableSetOf(), CategoryEntity::id)
            require(receipt.lines.all { it.categoryId == null || it.categoryId in categoryIds }) {
                "Eine zugewiesene Kategorie ist unbekannt."
            }
            saveWithinTransaction(receipt)
        }
    }

    suspend fun delete(id: String) {
        database.receipts().delete(id)
    }

    suspend fun addMarket(name: String) {
        val normalized = normalizeMarket(name)
        require(normalized.isNotEmpty()) { "Bitte einen Marktnamen eingeben." }
        require(normalized.length <= 500) { "Der Marktname ist zu lang." }
        // The key is the lowercased normalized name, so " Bio   Markt" and "bio markt" map to the
        // same key "bio markt".
        database.markets().insert(MarketEntity(normalized.lowercase(), normalized))
    }

    suspend fun saveCategory(category: Category) {
        // normalizeMarket is reused to collapse whitespace in category names as well.
        val normalized = category.copy(name = normalizeMarket(category.name))
        database.withTransaction {
            // Builds the category list as it would look after the write, with any stored entry of
            // the same id replaced, so validation catches duplicate names, unknown parents and
            // cycles that this edit would introduce.
            val updated = database.categories().all().map(CategoryEntity::toDomain)
                .filterNot { it.id == normalized.id } + normalized
            validateCategories(updated)
            database.categories().save(listOf(CategoryEntity(normalized.id, normalized.name, normalized.parentId)))
        }
    }

    suspend fun categoriesSnapshot() =
        database.categories().all().map(CategoryEntity::toDomain).ifEmpty { CategoryDefaults.all }

    suspend fun copyImage(uri: Uri): String = withContext(Dispatchers.IO) {
        imageDirectory.mkdirs()
        // A null or unlisted MIME type falls back to the jpg extension.
        val extension = when (appContext.contentResolver.getType(uri)) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/heic", "image/heif" -> "heic"
            else -> "jpg"
        }
        // A random UUID name keeps a new photo from overwriting an existing one.
        val target = File(imageDirectory, "${UUID.randomUUID()}.$extension")
        // Copied into a hidden pending file first and only renamed once complete.
        val pending = File(imageDirectory, ".${UUID.randomUUID()}.pending")
        try {
            val stream = appContext.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Das Bonfoto konnte nicht ge\u00f6ffnet werden.")
            stream.use { input ->
                pending.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is checked before the chunk is written, so the pending file
                        // never grows beyond MAX_IMAGE_BYTES (26,214,400 bytes) and the first read
                        // that crosses it aborts the copy.
                        require(total <= MAX_IMAGE_BYTES) { "Das Bonfoto ist gr\u00f6\u00dfer als 25 MB." }
                        output.write(buffer, 0, read)
                    }
                    require(total > 0) { "Das Bonfoto ist leer." }
                }
            }
            // renameTo reports failure by returning false, which check turns into an
            // IllegalStateException; in that case no target path is returned.
            check(pending.renameTo(target)) { "Das Bonfoto konnte nicht gespeichert werden." }
            target.absolutePath
        } finally {
            // After a successful rename the pending file no longer exists, so this only removes a
            // partial copy left by a failed or oversized read.
            pending.delete()
        }
    }

    /**
     * Only demo receipts whose ids are missing are written, so running this twice does not rewrite
     * demo receipts that already exist.
     */
    suspend fun seedDemo() = database.withTransaction {
        demoReceipts().forEach {
            if (!database.receipts().exists(it.id)) saveWithinTransaction(it)
        }
    }
    suspend fun clearDemo() {
        database.receipts().deleteDemo()
    }

    /**
     * All four tables are read in one transaction, so the snapshot reflects a single state of the
     * database.
     */
    internal suspend fun snapshot() = database.withTransaction {
        DataSnapshot(
            receipts = database.receipts().all().map(StoredReceipt::toDomain),
            markets = database.markets().all(),
            categories = database.categories().all().map(CategoryEntity::toDomain),
            categoryRules = database.categories().rules().associate { it.key to it.categoryId }
        )
    }

    /**
     * Everything that can be checked without the database is checked before the transaction opens,
     * so a malformed backup fails without touching stored data; line categories are checked
     * against the snapshot's own categories.
     */
    internal suspend fun importSnapshot(snapshot: DataSnapshot) {
        snapshot.receipts.forEach(::validateReceipt)
        require(snapshot.receipts.map(Receipt::id).distinct().size == snapshot.receipts.size) {
            "Doppelte Beleg-IDs in der Sicherung."
        }
        validateCategories(snapshot.categories)
        validateCategoryRules(snapshot.categoryRules, snapshot.categories)
        val importedCategoryIds = snapshot.categories.mapTo(mutableSetOf(), Category::id)
        require(snapshot.receipts.all { receipt ->
            receipt.lines.all { it.categoryId == null || it.categoryId in importedCategoryIds }
        }) { "Eine zugewiesene Kategorie ist unbekannt." }
        database.withTransaction {
            // Existing categories and rules win over imported ones with the same id or key.
            val existingCategories = database.categories().all().map(CategoryEntity::toDomain)
            val existingIds = existingCategories.mapTo(mutableSetOf(), Category::id)
            val importedCategories = snapshot.categories.filterNot { it.id in existingIds }
            // Validates the merged list, so an imported category may point to a parent that exists
            // only in the database, but a name that an existing category already uses under the
            // same parent is rejected.
            validateCategories(existingCategories + importedCategories)
            val existingRuleKeys = database.categories().rules().mapTo(mutableSetOf()) { it.key }
            database.categories().save(importedCategories.map { CategoryEntity(it.id, it.name, it.parentId) })
            database.categories().saveRules(
                snapshot.categoryRules
                    .filterKeys { it !in existingRuleKeys }
                    .map { CategoryRuleEntity(it.key, it.value) }
            )
            // addMarket normalizes each name again and rejects empty or overlong ones; such a
            // failure aborts the whole import transaction.
            snapshot.markets.forEach { addMarket(it) }
            // Learning is switched off so imported receipts add no rules beyond those restored
            // from the snapshot itself.
            snapshot.receipts.forEach { saveWithinTransaction(it, learnCategories = false) }
        }
    }

    internal fun managedImage(path: String): File {
        // canonicalFile resolves ".." segments and symlinks before the prefix comparison, so a
        // path that leaves the image directory is compared by where it really points.
        val file = File(path).canonicalFile
        val directory = imageDirectory.canonicalFile
        // Appending the separator rejects the directory itself and sibling names such as
        // "receipt_images2" that share the prefix.
        require(file.path.startsWith(directory.path + File.separator)) { "Ungültiger Fotopfad." }
        require(file.isFile) { "Ein Bonfoto fehlt. Die Sicherung wurde abgebrochen." }
        return file
    }

    private suspend fun saveWithinTransaction(receipt: Receipt, learnCategories: Boolean = true) {
        val market = normalizeMarket(receipt.market)
        database.receipts().insert(
            ReceiptEntity(
                receipt.id,
                market,
                receipt.date,
                receipt.declaredTotalCents,
                receipt.imagePath,
                receipt.rawText,
                receipt.createdAt,
                receipt.confirmed,
                receipt.netTotalCents,
                receipt.vatTotalCents
            )
        )
        // Old lines are deleted before the new ones are inserted, so re-saving a receipt replaces
        // its lines completely; position records the list index to preserve line order.
        database.receipts().deleteLines(receipt.id)
        database.receipts().insertLines(receipt.lines.mapIndexed { index, line ->
            ReceiptLineEntity(
                receiptId = receipt.id,
                id = line.id,
                position = index,
                name = line.name,
                quantity = line.quantity,
                unitPriceCents = line.unitPriceCents,
                totalCents = line.totalCents,
                kind = line.kind.name,
                packageAmount = line.packageAmount,
                packageUnit = line.packageUnit,
                isFuel = line.isFuel,
                unitPriceMillis = line.unitPriceMillis,
                categoryId = line.categoryId
            )
        })
        // A blank market is stored on the receipt but not added to the market list.
        if (market.isNotEmpty()) database.markets().insert(MarketEntity(market.lowercase(), market))
        // Rules are learned only from confirmed receipts, and never during import.
        if (!learnCategories || !receipt.confirmed) return
        val categoryIds = database.categories().all().mapTo(mutableSetOf(), CategoryEntity::id)
        database.categories().saveRules(receipt.lines.mapNotNull { line ->
            val categoryId = line.categoryId?.takeIf { it in categoryIds } ?: return@mapNotNull null
            // Lines whose name normalizes to a blank key, or whose category is unknown, add no
            // rule.
            val key = Categorization.key(line.name).takeIf(String::isNotBlank) ?: return@mapNotNull null
            CategoryRuleEntity(key, categoryId)
        })
    }

    companion object {
        const val MAX_IMAGE_BYTES = 25L * 1024 * 1024

        /**
         * Trims the name and collapses every whitespace run into one space, e.g. "  Bio \t Markt "
         * becomes "Bio Markt".
         */
        internal fun normalizeMarket(name: String) = name.trim().replace(Regex("\\s+"), " ")

        internal fun validateReceipt(receipt: Receipt) {
            require(receipt.id.isNotBlank() && receipt.id.length <= 500) { "Ungültige Beleg-ID." }
            require(receipt.market.length <= 500) { "Der Marktname ist zu lang." }
            // Parsing throws for text that is not ISO format, and the round trip rejects any input
            // that LocalDate would print differently.
            require(LocalDate.parse(receipt.date).toString() == receipt.date) { "Ungültiges Belegdatum." }
            require(receipt.rawText.length <= 2000000) { "Der Belegtext ist zu lang." }
            require(receipt.lines.size <= 5000) { "Zu viele Positionen auf einem Beleg." }
            require(receipt.lines.map(ReceiptLine::id).distinct().size == receipt.lines.size) {
                "Doppelte Positions-IDs."
            }
            receipt.lines.forEach { line ->
                require(line.id.isNotBlank() && line.id.length <= 500) { "Ungültige Positions-ID." }
                require(line.name.length <= 2000) { "Eine Artikelbezeichnung ist zu lang." }
                // isFinite excludes NaN and both infinities, which a plain > 0 test would not
                // fully cover.
                require(line.quantity.isFinite() && line.quantity > 0) { "Ungültige Artikelmenge." }
                require(line.packageAmount == null || (line.packageAmount.isFinite() && line.packageAmount > 0)) {
                    "Ungültige Packungsmenge."
                }
                require(line.packageUnit == null || line.packageUnit.length <= 30) { "Ungültige Einheit." }
                require(line.categoryId == null || (line.categoryId.isNotBlank() && line.categoryId.length <= 500)) {
                    "Ungültige Kategorie-ID."
                }
                // && binds tighter than ||, so a per-liter price is accepted only on a fuel line
                // and only when it is positive.
                require(line.unitPriceMillis == null || line.isFuel && line.unitPriceMillis > 0) {
                    "Ungültiger Kraftstoff-Literpreis."
                }
                if (line.isFuel) {
                    require(line.kind == LineKind.ITEM) { "Kraftstoff muss eine Artikelposition sein." }
                    require(line.totalCents > 0) {
                        "Der Kraftstoffbetrag muss größer als null sein."
                    }
                    require(line.packageAmount == 1.0 && line.packageUnit == "l") {
                        "Kraftstoffmengen müssen in Litern erfasst werden."
                    }
                }
            }
            // Only checks that the totals fit into a Long without overflow.
            runCatching {
                // addExact throws ArithmeticException on overflow; runCatching catches it and
                // onFailure rethrows it as the IllegalArgumentException from require(false).
                var signedLineTotal = 0L
                receipt.lines.forEach { signedLineTotal = Math.addExact(signedLineTotal, it.totalCents) }
                // The difference is discarded; computing it only proves that it stays within the
                // Long range.
                receipt.declaredTotalCents?.let { Math.subtractExact(signedLineTotal, it) }
                if (receipt.netTotalCents != null && receipt.vatTotalCents != null) {
                    Math.addExact(receipt.netTotalCents, receipt.vatTotalCents)
                }
            }.onFailure { require(false) { "Die Belegsumme überschreitet den unterstützten Zahlenbereich." } }
        }

        internal fun validateCategories(categories: List<Category>) {
            require(categories.size <= 10000) { "Zu viele Kategorien." }
            require(categories.map(Category::id).distinct().size == categories.size) { "Doppelte Kategorie-IDs." }
            val byId = categories.associateBy(Category::id)
            // Holds pairs of parent id and normalized lowercased name: "Obst" may appear once
            // under each parent, but not twice under the same one.
            val uniquePaths = mutableSetOf<Pair<String?, String>>()
            categories.forEach { category ->
                require(category.id.isNotBlank() && category.id.length <= 500) { "Ungültige Kategorie-ID." }
                require(category.name.isNotBlank() && category.name.length <= 500) { "Ungültiger Kategoriename." }
                // Every parent must be in the same list, which guarantees that getValue in the
                // cycle walk below never throws.
                require(category.parentId == null || category.parentId in byId) { "Eine übergeordnete Kategorie ist unbekannt." }
                val path = category.parentId to normalizeMarket(category.name).lowercase()
                require(uniquePaths.add(path)) { "Dieser Kategoriename ist an dieser Stelle bereits vorhanden." }
            }
            // Walks each parent chain; ids already verified acyclic are skipped.
            val checked = mutableSetOf<String>()
            categories.forEach { category ->
                val path = linkedSetOf<String>()
                var current: String? = category.id
                while (current != null && current !in checked) {
                    // For A → B → A the path becomes {A, B}, and adding A again fails; a chain
                    // that reaches an id already in checked stops early, so each id is walked
                    // through roughly once.
                    require(path.add(current)) { "Kategorien dürfen keinen Kreis bilden." }
                    current = byId.getValue(current).parentId
                }
                checked += path
            }
        }

        internal fun validateCategoryRules(rules: Map<String, String>, categories: List<Category>) {
            require(rules.size <= 100000) { "Zu viele Kategoriezuordnungen." }
            val categoryIds = categories.mapTo(mutableSetOf(), Category::id)
            rules.forEach { (key, categoryId) ->
                require(
                    key.isNotBlank() &&
                        key.length <= 64000 &&
                        Categorization.key(key) == key
                ) {
                    "Ungültiger Artikelschlüssel in der Kategoriezuordnung."
                }
                // Rule targets are checked only against the snapshot's categories, not against the
                // categories already stored.
                require(categoryId in categoryIds) { "Unbekannte Kategorie in einer Artikelzuordnung." }
            }
        }
    }
}
