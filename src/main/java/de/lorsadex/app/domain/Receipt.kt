/*
 * Holds one captured receipt; its item total is always recomputed from the lines, so it can differ
 * from the total read from the text.
 */
package de.lorsadex.app.domain

import java.time.LocalDate
import java.util.UUID

/**
 * Defaults are evaluated per construction, so each new receipt gets a fresh random id, today's
 * date and the current time.
 */
data class Receipt(
    val id: String = UUID.randomUUID().toString(),
    val market: String = "",
    val date: String = LocalDate.now().toString(),   // ISO yyyy-MM-dd
    val lines: List<ReceiptLine> = emptyList(),
    /** Gelesener Zielbetrag in Cent. */
    val declaredTotalCents: Long? = null,
    /** Pfad zum gespeicherten Bonfoto. */
    val imagePath: String? = null,
    /** Erkannter Rohtext. */
    val rawText: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val confirmed: Boolean = false,
    /** Netto- und Mehrwertsteuersumme in Cent. */
    val netTotalCents: Long? = null,
    val vatTotalCents: Long? = null,
) {
    /**
     * Sums every line kind, not only items; e.g. lines of 250 and 120 cents give 370, and no lines
     * give 0.
     */
    val totalCents: Long get() = lines.sumOf { it.totalCents }

    /** Differenz zwischen Positionssumme und gelesener Zielsumme (in Cent). */
    val differenceCents: Long? get() = declaredTotalCents?.let { totalCents - it }

    /** Anzahl aller gelesenen Artikel-Stückzahlen. */
    val itemCount: Double get() = lines.filter { it.kind == LineKind.ITEM }.sumOf { it.quantity }
}
