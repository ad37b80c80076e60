/*
 * What a receipt line is: an article, a deposit, a discount or a surcharge, with its German label.
 */
package de.lorsadex.app.domain

enum class LineKind(val label: String) {
    ITEM("Artikel"),
    DEPOSIT("Pfand"),
    DISCOUNT("Rabatt"),
    CHARGE("Zuschlag"),
}
