/*
 * Builds the start screen from the receipt list. It derives this month's totals and per-category
 * totals through Analytics and keeps them with remember, so they are not recomputed on every
 * recomposition. It then lays out a month card, a scan button, two stat tiles, the top categories,
 * the newest receipts, and a final card whose content depends on whether any receipts exist. Every
 * navigation is handed back through the callback parameters, and the only state the screen holds
 * is its scroll position and the remembered values. displayDate is a separate helper for showing
 * stored ISO dates.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lorsadex.app.analytics.Analytics
import de.lorsadex.app.analytics.Period
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Parses an ISO-8601 date string and renders it with German month abbreviations. Any text that
 * fails to parse, such as "unbekannt", is returned unchanged because runCatching falls back to the
 * input.
 */
fun displayDate(date: String): String = runCatching {
    LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd. MMM yyyy", Locale.GERMAN))
}.getOrDefault(date)

@Composable
fun HomeScreen(
    receipts: List<Receipt>,
    onScan: () -> Unit,
    onManual: () -> Unit,
    onDemo: () -> Unit,
    onReceipt: (Receipt) -> Unit,
    onSeeAll: () -> Unit,
    onAnalytics: () -> Unit,
    categories: List<Category> = CategoryDefaults.all
) {
    // The month range is computed inside remember, which is keyed only on receipts. If the month
    // changes while the same list stays composed, the old range is kept until the list instance
    // changes.
    val summary = remember(receipts) { Analytics.summarize(receipts, Analytics.range(Period.MONTH)) }
    // Keyed on both receipts and categories, so editing the category list alone also refreshes the
    // totals. It uses the same month range as the summary.
    val categoryTotals = remember(receipts, categories) { Analytics.categoryTotals(receipts, Analytics.range(Period.MONTH), categories) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 22.dp).padding(top = 12.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        Text("Deine Einkäufe", style = MaterialTheme.typography.titleLarge)

        // Monatsübersicht; Antippen öffnet die Auswertung.
        Surface(
            onClick = onAnalytics,
            shape = RoundedCornerShape(26.dp),
            color = pine
        ) {
            Column(Modifier.fillMaxWidth().padding(23.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Diesen Monat", color = onAccent.copy(alpha = 0.78f), style = MaterialTheme.typography.bodyMedium)
                    Box(Modifier.background(onAccent.copy(alpha = 0.12f), RoundedCornerShape(30.dp)).padding(horizontal = 11.dp, vertical = 6.dp)) {
                        // This label reads the current date on each composition. It is independent
                        // of the remembered range used for the amounts.
                        Text(LocalDate.now().format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.GERMAN)), color = onAccent, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Text(Money.format(summary.totalCents), color = onAccent, fontSize = 38.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-1).sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(Icons.Outlined.ReceiptLong, null, Modifier.size(16.dp), tint = onAccent.copy(alpha = 0.7f))
                    // The count comes from the month summary, so it covers only this month. The
                    // "Gespeicherte Bons" tile below counts every receipt.
                    Text("${summary.receiptCount} erfasste Einkäufe", Modifier.weight(1f).padding(start = 7.dp), color = onAccent.copy(alpha = 0.78f), style = MaterialTheme.typography.bodySmall)
                    Icon(Icons.Outlined.NorthEast, "Auswertung öffnen", Modifier.size(22.dp), tint = orange)
                }
                // WeeklyBars receives the full receipt list, not the month-filtered one.
                WeeklyBars(receipts)
            }
        }

        // Primäre Aktion: Bon scannen.
        Button(
            onClick = onScan,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ink)
        ) {
            Icon(Icons.Outlined.CenterFocusStrong, null, Modifier.size(20.dp))
            Text("Bon scannen und prüfen", Modifier.padding(start = 8.dp))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatTile("Gespeicherte Bons", receipts.size.toString(), Icons.Outlined.ReceiptLong, modifier = Modifier.weight(1f))
            // Market names are compared after lowercasing, so "Markt A" and "markt a" count as one
            // market. Surrounding spaces are not trimmed, so they still make separate entries.
            StatTile("Besuchte Märkte", receipts.map { it.market.lowercase() }.distinct().size.toString(), Icons.Outlined.Storefront, modifier = Modifier.weight(1f))
        }

        // The whole category card is hidden when there are no totals for the month.
        if (categoryTotals.isNotEmpty()) {
            AppCard {
                SectionTitle("Kategorien im Monat", "Auswerten", onAnalytics)
                // Sorting happens before take(4), so the card shows the four largest totals. The
                // sort is stable, so equal totals keep their input order.
                categoryTotals.sortedByDescending { it.totalCents }.take(4).forEach { total ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(total.name, Modifier.weight(1f).padding(end = 12.dp), style = MaterialTheme.typography.bodyMedium)
                        Text(Money.format(total.totalCents), style = MaterialTheme.typography.titleSmall)
                    }
                    // A progress bar is drawn only when share is non-null. Values outside 0..1 are
                    // clamped, so a share of 1.3 draws a full bar and a negative share draws an
                    // empty one.
                    total.share?.let { share ->
                        LinearProgressIndicator(
                            progress = { share.toFloat().coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().height(4.dp),
                            color = pine,
                            trackColor = sage
                        )
                    }
                }
                Text("Unterkategorien sind in ihrer Hauptkategorie enthalten.", color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
            // When there are no receipts, null is passed as the action label, so no "Alle ansehen"
            // text is offered.
            SectionTitle("Letzte Einkäufe", if (receipts.isNotEmpty()) "Alle ansehen" else null, onSeeAll)
            // With no receipts an empty-state card offering manual entry is shown. Otherwise the
            // first three receipts in list order are shown, so "latest" depends on the caller's
            // ordering.
            if (receipts.isEmpty()) EmptyCard(
                Icons.Outlined.ShoppingBag,
                "Dein erster Bon wartet",
                "Fotografiere einen Kassenzettel oder wähle ein vorhandenes Foto. Danach prüfst du alle Angaben.",
                "Ohne Foto von Hand erfassen",
                onManual
            ) else receipts.take(3).forEach {
                // Each row's click passes its own receipt to onReceipt.
                ReceiptRow(it) { onReceipt(it) }
            }
        }

        // This repeats the emptiness check: the demo-data offer appears only with no receipts, and
        // the price-comparison hint only once receipts exist.
        if (receipts.isEmpty()) {
            Surface(shape = RoundedCornerShape(21.dp), color = sage) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Erst einmal umschauen?", style = MaterialTheme.typography.titleMedium)
                    Text("Mit Beispieldaten kannst du Preisvergleiche und Auswertungen direkt entdecken. Du kannst sie später wieder entfernen.", color = ink.copy(alpha = 0.72f), style = MaterialTheme.typography.bodyMedium)
                    // Zero content padding lines the button text up with the paragraph above it.
                    TextButton(onClick = onDemo, contentPadding = PaddingValues(0.dp)) {
                        Text("Beispieldaten anzeigen")
                        Icon(Icons.Outlined.ArrowForward, null, Modifier.size(15.dp))
                    }
                }
            }
        } else {
            AppCard {
                Text("Preisstärken", style = MaterialTheme.typography.titleSmall)
                Text("Vergleiche dieselben Produkte zwischen Märkten. Grün markiert den günstigsten Wert, Rot den teuersten.", color = muted, style = MaterialTheme.typography.bodySmall)
                Text("Verwende stets sortendeckende Hauptbegriffe wie Butter, Milch, Eier oder Kaffee. Sonst entstehen keine Vergleiche.", color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
