/*
 * Converts a DataSnapshot into a versioned JSON backup object and reads it back. encode writes
 * every snapshot field and replaces each receipt's image path with its name from photoReferences.
 * decode reads the same layout for versions 1 to 4 and checks every field's type strictly through
 * the private JSONObject extensions. It also caps collection sizes and runs the ReceiptRepository
 * validators before building a snapshot. Versions below 4 get the default categories, no category
 * rules and no line category, net or VAT values. Rejected input ends in an exception, so decode
 * never returns a partial snapshot.
 */
package de.lorsadex.app.data

import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object BackupJson {
    /**
     * Every receipt with an imagePath needs an entry in photoReferences, because getValue throws
     * NoSuchElementException otherwise. Null optionals are written as JSONObject.NULL so the key
     * stays present, which decode depends on because its readers call get and fail on a missing
     * key.
     */
    fun encode(snapshot: DataSnapshot, photoReferences: Map<String, String>): JSONObject =
        JSONObject().apply {
            put("format", "de.lorsadex.backup")
            // This has to stay within the range decode accepts (1 to 4), and decode expects a
            // version 4 backup to contain the categories and categoryRules arrays.
            put("version", 4)
            put("createdAt", Instant.now().toString())
            put("markets", JSONArray(snapshot.markets))
            put("categories", JSONArray().apply {
                snapshot.categories.forEach { category ->
                    put(JSONObject().apply {
                        put("id", category.id)
                        put("name", category.name)
                        put("parentId", category.parentId ?: JSONObject.NULL)
                    })
                }
            })
            put("categoryRules", JSONArray().apply {
                // Sorting by key writes the same map in the same order, whatever its own iteration
                // order is.
                snapshot.categoryRules.toSortedMap().forEach { (key, categoryId) ->
                    put(JSONObject().apply { put("key", key); put("categoryId", categoryId) })
                }
            })
            put("receipts", JSONArray().apply {
                snapshot.receipts.forEach { receipt ->
                    put(JSONObject().apply {
                        put("id", receipt.id)
                        put("market", receipt.market)
                        put("date", receipt.date)
                        put("declaredTotalCents", receipt.declaredTotalCents ?: JSONObject.NULL)
                        put("netTotalCents", receipt.netTotalCents ?: JSONObject.NULL)
                        put("vatTotalCents", receipt.vatTotalCents ?: JSONObject.NULL)
                        // The value written is the reference name, not the path, and decode later
                        // requires it to match DataTransfer.PHOTO_NAME.
                        put("image", receipt.imagePath?.let { photoReferences.getValue(it) } ?: JSONObject.NULL)
                        put("rawText", receipt.rawText)
                        put("createdAt", receipt.createdAt)
                        put("confirmed", receipt.confirmed)
                        put("lines", JSONArray().apply {
                            receipt.lines.forEach { line ->
                                put(JSONObject().apply {
                                    put("id", line.id); put("name", line.name)
                                    put("quantity", line.quantity)
                                    put("unitPriceCents", line.unitPriceCents)
                                    put("totalCents", line.totalCents)
                                    put("kind", line.kind.name)
                                    put("packageAmount", line.packageAmount ?: JSONObject.NULL)
                                    put("packageUnit", line.packageUnit ?: JSONObject.NULL)
                                    put("isFuel", line.isFuel)
                                    put("unitPriceMillis", line.unitPriceMillis ?: JSONObject.NULL)
                                    put("categoryId", line.categoryId ?: JSONObject.NULL)
                                })
                            }
                        })
                    })
                }
            })
        }

    /**
     * Reads the format and version first, then categories, rules, markets and receipts, then
     * cross-checks. Categories come first because rule validation and the line category check both
     * need the category list.
     */
    fun decode(json: JSONObject): DataSnapshot {
        require(json.strictString("format") == "de.lorsadex.backup") {
            "Dies ist keine Lorsadex-Sicherung."
        }
        // strictLong rejects 4.0 or "4", so a decimal or text version fails here before the range
        // check.
        val version = json.strictLong("version")
        require(version in 1L..4L) {
            "Diese Sicherungsversion wird noch nicht unterstützt."
        }
        // Categories, category rules and net/VAT totals exist from version 4 on.
        val categories = if (version >= 4) {
            val values = json.getJSONArray("categories")
            require(values.length() <= 10_000) { "Zu viele Kategorien in der Sicherung." }
            (0 until values.length()).map { index ->
                val value = values.getJSONObject(index)
                Category(
                    id = value.strictString("id"),
                    name = value.strictString("name"),
                    parentId = value.nullableString("parentId")
                )
            }
        } else {
            // Older backups carry no categories, so the built-in defaults are used and then
            // validated like imported ones.
            CategoryDefaults.all
        }
        ReceiptRepository.validateCategories(categories)

        // For versions below 4 this stays empty, and the empty map is what gets validated and
        // returned.
        val categoryRules = mutableMapOf<String, String>()
        if (version >= 4) {
            val values = json.getJSONArray("categoryRules")
            require(values.length() <= 100_000) { "Zu viele Kategoriezuordnungen in der Sicherung." }
            for (index in 0 until values.length()) {
                val value = values.getJSONObject(index)
                val key = value.strictString("key")
                // A repeated key is rejected instead of letting the later entry overwrite the
                // earlier one.
                require(key !in categoryRules) {
                    "Doppelte Artikelschlüssel in den Kategoriezuordnungen."
                }
                categoryRules[key] = value.strictString("categoryId")
            }
        }
        ReceiptRepository.validateCategoryRules(categoryRules, categories)

        val marketValues = json.getJSONArray("markets")
        require(marketValues.length() <= 10_000) { "Zu viele Märkte in der Sicherung." }
        val markets = (0 until marketValues.length()).map { index ->
            val value = marketValues.get(index)
            // Reading with get instead of a string getter means a number such as 5 is rejected
            // rather than turned into "5". Blank names and names over 500 characters also fail.
            require(value is String && value.isNotBlank() && value.length <= 500) {
                "Ungültiger Markt in der Sicherung."
            }
            value
        }
        val receiptValues = json.getJSONArray("receipts")
        require(receiptValues.length() <= 20_000) { "Zu viele Belege in der Sicherung." }
        val receipts = (0 until receiptValues.length()).map { index ->
            val value = receiptValues.getJSONObject(index)
            // The cap applies per receipt, so with 20,000 receipts a backup can still hold up to
            // 100,000,000 lines in total.
            val lines = value.getJSONArray("lines")
            require(lines.length() <= 5_000) {
                "Zu viele Positionen auf einem Beleg."
            }
            val receipt = Receipt(
                id = value.strictString("id"),
                market = value.strictString("market"),
                date = value.strictString("date"),
                lines = (0 until lines.length()).map { lineIndex ->
                    val line = lines.getJSONObject(lineIndex)
                    ReceiptLine(
                        id = line.strictString("id"),
                        name = line.strictString("name"),
                        quantity = line.strictDouble("quantity"),
                        unitPriceCents = line.strictLong("unitPriceCents"),
                        totalCents = line.strictLong("totalCents"),
                        kind = LineKind.valueOf(line.strictString("kind")),
                        packageAmount = line.nullableDouble("packageAmount"),
                        packageUnit = line.nullableString("packageUnit"),
                        isFuel = if (line.has("isFuel")) line.strictBoolean("isFuel") else false,
                        unitPriceMillis = if (line.has("unitPriceMillis")) {
                            // A missing key and an explicit JSON null both end up as null.
                            line.nullableLong("unitPriceMillis")
                        } else {
                            null
                        },
                        categoryId = if (version >= 4 && line.has("categoryId")) line.nullableString("categoryId") else null
                    )
                },
                declaredTotalCents = value.nullableLong("declaredTotalCents"),
                imagePath = value.nullableString("image"),
                rawText = value.strictString("rawText"),
                createdAt = value.strictLong("createdAt"),
                confirmed = value.strictBoolean("confirmed"),
                netTotalCents = if (version >= 4 && value.has("netTotalCents")) value.nullableLong("netTotalCents") else null,
                vatTotalCents = if (version >= 4 && value.has("vatTotalCents")) value.nullableLong("vatTotalCents") else null
            )
            ReceiptRepository.validateReceipt(receipt)
            // The image value must already be a reference name in the DataTransfer.PHOTO_NAME
            // form, not a file path.
            require(receipt.imagePath == null || DataTransfer.PHOTO_NAME.matches(receipt.imagePath)) {
                "Ungültige Fotoreferenz in der Sicherung."
            }
            receipt
        }
        // Duplicates are checked only after all receipts are parsed. For example, IDs a, b, a give
        // 2 distinct values against 3 receipts, so decoding fails.
        require(receipts.map { it.id }.distinct().size == receipts.size) {
            "Doppelte Beleg-IDs in der Sicherung."
        }
        // Only version 4 lines can carry a category ID, because the parser sets it to null for
        // earlier versions.
        if (version >= 4) {
            val ids = categories.map { it.id }.toSet()
            receipts.flatMap { it.lines }.forEach { line ->
                require(line.categoryId == null || line.categoryId in ids) {
                    "Unbekannte Kategorie in einer Belegposition."
                }
            }
        }
        return DataSnapshot(receipts, markets, categories, categoryRules)
    }

    /**
     * The as? cast makes a number or boolean fail instead of being converted, and get throws
     * JSONException when the key is missing.
     */
    private fun JSONObject.strictString(key: String): String =
        get(key) as? String ?: throw IllegalArgumentException("Ungültiges Textfeld: $key")

    /**
     * Only Int and Long instances pass, so a whole-number Double such as 12.0 fails, while 250 is
     * read as 250L.
     */
    private fun JSONObject.strictLong(key: String): Long =
        (get(key) as? Number)?.takeIf { it is Long || it is Int }?.toLong()
            ?: throw IllegalArgumentException("Ungültige Ganzzahl: $key")

    /**
     * Any Number is accepted and widened, so an integer 3 becomes 3.0. NaN and infinite values are
     * rejected.
     */
    private fun JSONObject.strictDouble(key: String): Double =
        (get(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }
            ?: throw IllegalArgumentException("Ungültige Zahl: $key")

    private fun JSONObject.strictBoolean(key: String): Boolean =
        get(key) as? Boolean ?: throw IllegalArgumentException("Ungültiger Wahrheitswert: $key")

    /**
     * A JSON null maps to Kotlin null, and anything else must pass the strict check. A missing key
     * still throws from get.
     */
    private fun JSONObject.nullableString(key: String): String? =
        if (get(key) == JSONObject.NULL) null else strictString(key)

    private fun JSONObject.nullableLong(key: String): Long? =
        if (get(key) == JSONObject.NULL) null else strictLong(key)

    private fun JSONObject.nullableDouble(key: String): Double? =
        if (get(key) == JSONObject.NULL) null else strictDouble(key)
}
