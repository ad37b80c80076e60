/*
 * Builds the item-sheet export lazily as a sequence of cell rows, one per line item, by walking
 * each selected receipt and its lines. Formatting of numbers, money and type labels is delegated
 * to TabularExport helpers, and category names are resolved through CategoryDefaults.label against
 * the passed categories.
 */
package de.lorsadex.app.data

import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.Receipt

/**
 * Exportzeilen für das Artikel-Blatt: je Einzelposition ein Eintrag (Beleg-ID,
 * Datum, Markt, Artikel, Anzahl, Typ, Einzelpreis, Gesamtpreis, optional
 * Packungsgröße + Einheit, Status, Spritspalten, Kategorie), quer über alle
 * ausgewählten Belege.
 */
internal fun itemRows(
    selectedReceipts: List<Receipt>,
    categories: List<Category>,
): Sequence<List<Cell>> = sequence {
    // Rows follow the order of selectedReceipts and then each receipt's lines; a receipt without
    // lines contributes no row, and nothing is computed until the sequence is consumed.
    for (receipt in selectedReceipts) {
        for (line in receipt.lines) {
            // Every row holds fourteen cells, with empty-string cells standing in for absent
            // values, so each column keeps its position.
            yield(
                listOf(
                    Cell(receipt.id),
                    Cell(receipt.date),
                    Cell(receipt.market),
                    Cell(line.name),
                    Cell(TabularExport.decimal(line.quantity), numeric = true),
                    Cell(TabularExport.typeLabel(line)),
                    // Treibstoff ohne erfassten Preis pro Liter → leere Zelle.
                    if (line.isFuel && line.unitPriceMillis == null) Cell("")
                    else Cell(
                        TabularExport.recordedUnitPrice(line),
                        numeric = true, money = true, perLiter = line.isFuel,
                    ),
                    Cell(TabularExport.money(line.totalCents), numeric = true, money = true),
                    // Keine erfasste Packungsgröße → leere Spalte statt 0.
                    line.packageAmount?.let {
                        Cell(TabularExport.decimal(it.toDouble()), numeric = true)
                    } ?: Cell(""),
                    Cell(line.packageUnit ?: ""),
                    // Der Beleg-Status als eigene Spalte.
                    Cell(if (receipt.confirmed) "Bestätigt" else "Entwurf"),
                    // Spritspalten: Liter/Preis pro Liter nur für Treibstoff
                    // befüllt.
                    Cell(if (line.isFuel) "l" else ""),
                    Cell(if (line.isFuel) "EUR/l" else ""),
                    // Das Kategorie-Label der Position.
                    Cell(CategoryDefaults.label(line.categoryId, categories)),
                ),
            )
        }
    }
}
