/*
 * Both public functions find the first terminal-slip heading and require a card-payment marker,
 * then look above the heading for retail signs: a total keyword or an article price row.
 * isPaymentOnly answers false when such signs exist, while shoppingText uses them to cut the text
 * at the heading.
 */
package de.lorsadex.app.domain

/**
 * Erkennt reine Zahlungsbelege und trennt einen angehängten
 * Terminalbeleg vom Einkaufstext ab.
 */
object ReceiptDocuments {
    /** Hinweis für reine Zahlungsbelege. */
    const val PAYMENT_ONLY_NOTE =
        "Dies ist ein separater Zahlungsbeleg ohne Artikel. Bitte erfasse den Kassenbon," +
            " damit derselbe Einkauf nicht doppelt gezählt wird."

    private val terminalHeading =
        Regex(
            "(?im)^[\\s*#=._-]*(?:Termina[lI1]\\s*beleg|Kartenzahlungs\\s*beleg|" +
                "Zahlungs\\s*beleg)[\\s*#=._-]*$",
        )

    private val retailTotal =
        Regex("(?im)^\\s*(?:SUMME|GESAMT(?:SUMME|BETRAG)?|ENDSUMME|ENDBETRAG|" +
            "RECHNUNGSBETRAG|ZU\\s+ZAHLEN)\\b")

    private val retailCount =
        Regex("(?im)^\\s*(?:Posten|Artikelanzahl)\\s*:\\s*\\d+\\s*$")

    private val paymentMarker =
        Regex("(?i)\\b(?:Kundenbeleg|Kartenzahlung|Girocard|Contactless|Kreditkarte|" +
            "Terminal[- ]?ID|Trace[- ]?(?:Nr|Nummer))\\b")

    // Zeile mit Text und einem Preis am Zeilenende.
    private val priceRow =
        Regex("(?i)^.*\\p{L}.*?\\s+[-+]?\\d[\\d.,]*[,.]\\s*\\d{2}\\s*-?\\s*" +
            "(?:€|EUR)?\\s*(?:[A-D12])?\\s*\\*?\\s*$")

    /**
     * Rows starting with payment, tax or total words are excluded from article detection even when
     * they end in a price.
     */
    private val financialRow =
        Regex("(?i)^\\s*(?:EC(?:[- ]?(?:Cash|Karte|Chip))?|Karten?(?:zahlung|nummer|art)?|" +
            "Kreditkarte|Girocard|Contactless|Betrag|Zahlbetrag|Zahlung|" +
            "Autorisierung(?:sbetrag)?|Trace[- ]?(?:Nr|Nummer)?|Beleg[- ]?(?:Nr|Nummer)|" +
            "Terminal(?:[- ]?ID)?|Datum|Uhrzeit|MwSt|USt|Netto|Brutto|Summe|" +
            "Gesamt(?:betrag|summe)?|Gegeben|Rückgeld|EUR)\\b|^\\s*€")

    fun isPaymentOnly(text: String): Boolean {
        val terminal = terminalHeading.find(text) ?: return false
        // Here a payment marker anywhere in the text is enough.
        if (!paymentMarker.containsMatchIn(text)) return false

        // Retail signs above the heading mean a purchase; an item count together with a price row
        // anywhere also blocks the payment-only result.
        val beforeTerminal = text.substring(0, terminal.range.first)
        return !retailTotal.containsMatchIn(beforeTerminal) &&
            !hasArticlePrice(beforeTerminal) &&
            !(retailCount.containsMatchIn(text) && hasArticlePrice(text))
    }

    fun shoppingText(text: String): String {
        val heading = terminalHeading.find(text) ?: return text
        // Only markers at or after the heading count, so a marker in the shopping part alone
        // causes no split.
        if (!paymentMarker.containsMatchIn(text.substring(heading.range.first))) return text

        val beforeTerminal = text.substring(0, heading.range.first)
        return if (retailTotal.containsMatchIn(beforeTerminal) ||
            hasArticlePrice(beforeTerminal)
        ) {
            // The terminal slip and everything after it is dropped.
            beforeTerminal
        } else {
            // Without retail signs above it, the whole text is kept unchanged.
            text
        }
    }

    private fun hasArticlePrice(text: String): Boolean =
        text.lineSequence().any { rawLine ->
            val line = rawLine.trim()
            // e.g. "Milch 1,29 A" counts as an article row, while "Summe 1,29" is excluded as a
            // financial row.
            !line.contains(financialRow) && line.matches(priceRow)
        }
}
