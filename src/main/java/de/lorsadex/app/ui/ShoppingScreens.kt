/*
 * Draws a compact spending chart: receipts are summed per date string into fourteen daily totals,
 * which are scaled against the largest total into rounded bars on a Canvas, with a caption row
 * below.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lorsadex.app.R
import de.lorsadex.app.analytics.Analytics
import de.lorsadex.app.analytics.Period
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptSearch
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.text.isBlank

// Bar chart of the spending totals for the last fourteen days, today's bar last and highlighted,
// above a row of labels.
@Composable
private fun WeeklyBars(receipts: List<Receipt>) {
    val today = LocalDate.now()
    // Oldest day first, so index 13 is today; LocalDate.toString gives yyyy-MM-dd, and
    // Receipt.date must use that exact form for the string comparison below to match.
    val days = (13 downTo 0).map { today.minusDays(it.toLong()).toString() }
    // Negative day sums are clamped to zero so no bar grows downward.
    val totals = days.map { d -> receipts.filter { it.date == d }.sumOf { it.totalCents }.coerceAtLeast(0L) }
    val c = onAccent
    Canvas(Modifier.fillMaxWidth().height(44.dp)) {
        // At least 1, so a fortnight of zero totals never divides by zero.
        val max = totals.maxOrNull()?.coerceAtLeast(1L) ?: 1L
        // Fourteen equal slots; on a 280 px canvas each slot is 20 px, and a bar at 64% is 12.8 px
        // wide, leaving a 7.2 px gap.
        val slot = size.width / totals.size
        val w = slot * 0.64f
        totals.forEachIndexed { i, v ->
            // Empty days still get a small stub bar
            val h = if (v == 0L) 4.dp.toPx() else (v.toFloat() / max * size.height).coerceAtLeast(5.dp.toPx())
            // Only today's bar is fully opaque; earlier days are faded, and empty days are faded
            // further.
            drawRoundRect(
                color = if (i == totals.lastIndex) c else c.copy(alpha = if (v == 0L) 0.12f else 0.35f),
                topLeft = Offset(i * slot, size.height - h), size = Size(w, h),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
        }
    }
    // The captions sit under the chart's left and right ends, so the right one lines up with
    // today's bar.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("Ausgaben \u00b7 letzte 14 Tage", color = onAccent.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
        Text("Heute", color = onAccent.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
    }
}


/*
 * Renders one receipt as a tappable Compose card: a market avatar, a middle column with the market
 * name, a date and item-count line and an optional fuel line, then a right column with the total.
 * The fuel line and the right-column marker are chosen from the receipt's lines and its id.
 */
// Draws one receipt as a tappable card with its market, line summary, date and total.
@Composable
fun ReceiptRow(receipt: Receipt, onClick: () -> Unit) {
    // The Surface passes onClick, so the whole card is a single tap target.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(19.dp),
        color = panel
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MarketAvatar(receipt.market)
            // weight(1f) gives this column all width left over after the avatar and the total
            // column, so long market names are cut with an ellipsis instead of pushing the total
            // aside.
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    receipt.market,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only ITEM lines count, and fuel items are counted in items too; for example,
                // three ITEM lines with one fuel line yields "3 Positionen" plus a fuel line.
                val fuel = receipt.lines.filter { it.kind == LineKind.ITEM && it.isFuel }
                val items = receipt.lines.count { it.kind == LineKind.ITEM }
                // The noun is shortened to "Positionen" only when a fuel line is shown below.
                Text(
                    "${displayDate(receipt.date)} · $items ${if (fuel.isEmpty()) "Artikelpositionen" else "Positionen"}",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted
                )
                // Fuel names are joined with the default ", " separator and their quantities are
                // summed, so 30.5 and 10 become 40.5 before quantityText formats them.
                if (fuel.isNotEmpty()) {
                    val names = fuel.joinToString { it.name }
                    val litres = fuel.sumOf { it.quantity }
                    Text(
                        "Kraftstoff · $names · ${quantityText(litres)} Liter",
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(Money.format(receipt.totalCents), style = MaterialTheme.typography.titleSmall)
                // Receipts whose id starts with "demo-" get a "BEISPIEL" label, and every other
                // receipt gets a chevron icon.
                if (receipt.id.startsWith("demo-")) Text(
                    "BEISPIEL",
                    style = MaterialTheme.typography.labelSmall,
                    color = muted,
                    fontSize = 9.sp
                )
                else Icon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), tint = muted)
            }
        }
    }
}


/*
 * Renders the receipt list. ReceiptsScreen keeps the search text and the selected market as
 * remembered state and filters the given receipts on each recomposition. It then fills a lazy
 * column with a header, the search field, the market filter, an optional empty state and one
 * tappable card per receipt. ReceiptItem draws each card, turning the purchase date, total and
 * status into display text.
 */
/**
 * Receipt list, filterable by a search query and by market.
 * [onReceipt] is called when a receipt is tapped, [onScan] from the empty state.
 */
@Composable
fun ReceiptsScreen(
    receipts: List<Receipt>,
    onReceipt: (Receipt) -> Unit,
    onScan: () -> Unit,
    categories: List<Category> = CategoryDefaults.all,
) {
    // Both filters live only in this composition and start empty again when the screen leaves it;
    // a null market means no market filter.
    var query by remember { mutableStateOf("") }
    var market by remember { mutableStateOf<String?>(null) }
    // A receipt must equal the selected market string exactly and also pass the query check
    // against the given categories.
    val shown = receipts.filter {
        (market == null || it.market == market) && ReceiptSearch.matches(it, query, categories)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 22.dp, end = 22.dp, top = 12.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ReceiptsHeader(receipts) }
        item { SearchField(query) { query = it } }
        item { MarketFilter(receipts, market) { market = it } }
        // The empty state appears both when there are no receipts and when the filters exclude
        // every one; it is given the full list, not the filtered one.
        if (shown.isEmpty()) {
            item { EmptyReceipts(receipts, onScan) }
        }
        // Rows are keyed by id so they keep their identity as filters change; ids must be unique,
        // since LazyColumn throws on duplicate keys.
        items(shown, key = { it.id }) { receipt ->
            ReceiptItem(receipt, onClick = { onReceipt(receipt) })
        }
    }
}

@Composable
private fun ReceiptItem(receipt: Receipt, onClick: () -> Unit) {
    // The date is lifted to midnight in the device zone only so it can be formatted: day without
    // leading zero, abbreviated German month, four-digit year.
    val dateText = LocalDate.parse(receipt.date).atStartOfDay(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d. MMM yyyy", Locale.GERMAN))
    // Only a confirmed receipt shows as FERTIG; every other one shows as OFFEN.
    val status = if (receipt.confirmed) "FERTIG" else "OFFEN"
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag("core.shopping.item.${receipt.id}"),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = NxContainerOutline),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth().drawLeftBarAccent(NxBlue).padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives market and date the remaining width, while the amount column keeps
            // at least 96 dp.
            Column(modifier = Modifier.weight(1f).padding(end = 10.dp)) {
                Text(receipt.market, color = NxTerracotta, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(dateText, color = NxInk, fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.widthIn(min = 96.dp), horizontalAlignment = Alignment.End) {
                Text(Money.format(receipt.totalCents), color = NxInk, fontSize = 17.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(4.dp))
                // The colour follows the label chosen above: green for FERTIG, orange otherwise.
                StatusBadge(status, if (status == "FERTIG") NxGreen else NxOrange)
            }
        }
    }
}


/*
 * Shows a dialog for creating or editing one category, with a name field and a dropdown for
 * picking its parent. The typed name and chosen parent are kept in state keyed by the category's
 * id. The parent choices are worked out from the full category list by walking each candidate's
 * ancestor chain. Confirming passes the caller a copy of the category with the trimmed name and
 * the chosen parent. Dismissing passes back nothing.
 */
@Composable
private fun CategoryDialog(
    category: Category,
    categories: List<Category>,
    creating: Boolean,
    onDismiss: () -> Unit,
    onSave: (Category) -> Unit,
) {
    // Keying on category.id keeps edits across configuration changes but starts over from the
    // category's own values when a different category is shown.
    var name by rememberSaveable(category.id) { mutableStateOf(category.name) }
    var parentId by rememberSaveable(category.id) { mutableStateOf(category.parentId) }
    // Uses plain remember, so the menu is closed again after recreation.
    var parentMenu by remember { mutableStateOf(false) }
    // Id lookup used to step from a category to its parent while walking ancestor chains.
    val byId = categories.associateBy { it.id }
    // Only categories whose ancestor chain does not reach this category may become its parent,
    // so no cycle can be formed.
    val parentChoices = categories
        .filter { candidate ->
            var cursor: Category? = candidate
            // The visited set ends the walk if the existing data already loops without passing
            // this category. For example, with A to B to A, A is seen twice and the candidate is
            // kept.
            val visited = mutableSetOf<String>()
            while (cursor != null && visited.add(cursor.id)) {
                // The candidate itself counts as its first ancestor, so the category being edited
                // is never offered as its own parent.
                if (cursor.id == category.id) return@filter false
                // A null or unknown parentId yields null, so the walk stops at a root.
                cursor = byId[cursor.parentId]
            }
            true
        }
        .sortedBy { CategoryDefaults.label(it.id, categories) }
    // Save is enabled only when the trimmed name is 1 to 100 characters long. For example, "  Obst
    // " is saved as "Obst". Closing the dialog after saving is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (creating) "Kategorie hinzufügen" else "Kategorie bearbeiten") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.category_name)) },
                    singleLine = true,
                )
                Text("Übergeordnete Kategorie", style = MaterialTheme.typography.labelLarge)
                Box {
                    OutlinedButton(
                        onClick = { parentMenu = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(CategoryDefaults.label(parentId, categories))
                    }
                    DropdownMenu(
                        expanded = parentMenu,
                        onDismissRequest = { parentMenu = false },
                    ) {
                        // The root entry clears the parent and is always offered, even when no
                        // candidate passes the filter.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.category_root)) },
                            onClick = {
                                parentId = null
                                parentMenu = false
                            },
                        )
                        parentChoices.forEach { candidate ->
                            DropdownMenuItem(
                                text = { Text(CategoryDefaults.label(candidate.id, categories)) },
                                onClick = {
                                    parentId = candidate.id
                                    parentMenu = false
                                },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(category.copy(name = name.trim(), parentId = parentId)) },
                enabled = name.isNotBlank() && name.trim().length <= 100,
            ) {
                // The confirm label follows the same creating flag as the title.
                Text(
                    if (creating) {
                        stringResource(R.string.add_category)
                    } else {
                        stringResource(R.string.save)
                    },
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}


/*
 * Small helpers read or write Compose MutableState holders for the receipt, settings and category
 * screens, and a reusable clickable row composable draws one action entry. The getters read
 * through property delegation, and the setters assign value directly. The delegate function hands
 * its state holders, callbacks and LazyListScope on to a receipts list helper.
 */
/**
 * The delegated getValue returns the same value as state.value; the local name exists only for the
 * delegate.
 */
private fun categoryDialogName(state: MutableState<String>): String {
    val name by state
    return name
}

internal fun categoryDialogColor(state: MutableState<String>): String {
    val color by state
    return color
}

private fun categoryDialogConfirmDelete(state: MutableState<Boolean>): Boolean {
    val confirmDelete by state
    return confirmDelete
}

/**
 * Assigns the flag directly; composables that read this state recompose after the write.
 */
internal fun setCategoryDialogConfirmDelete(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Shows a leading icon, a title over a muted subtitle and a trailing chevron, and the whole row
 * calls onClick when tapped.
 */
@Composable
private fun ActionRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 11.dp vertical padding is part of the touch target;
    // reversing the order would shrink it.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null content description keeps this decorative icon out of accessibility output, so
        // the title text carries the meaning.
        Icon(icon, null, Modifier.size(22.dp), pine)
        // weight(1f) gives this column all the width left after both icons, which pushes the
        // chevron to the end edge.
        Column(Modifier.weight(1f).padding(horizontal = 13.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(title, style = MaterialTheme.typography.titleSmall); Text(subtitle, color = muted, style = MaterialTheme.typography.bodySmall) }
        Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), muted)
    }
}

internal fun setReceiptsSearch(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setReceiptsMarketFilter(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun settingsScreenLambda63(state: MutableState<String>, value: String) {
    state.value = value
}

private fun settingsScreenLambda71(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCategoryDialogName(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setCategoryDialogColor(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passes all seven arguments on unchanged and in the same order.
 */
fun receiptListItems(
    receipts: List<Receipt>,
    categories: List<Category>,
    searchState: MutableState<String>,
    filterState: MutableState<String>,
    onOpen: () -> Unit,
    onSelect: (Receipt) -> Unit,
    scope: LazyListScope,
) {
    addReceiptListItems(receipts, categories, searchState, filterState, onOpen, onSelect, scope)
}


/*
 * Builds the start screen from the receipt list. It derives this month's totals and per-category
 * totals through Analytics and keeps them with remember, so they are not recomputed on every
 * recomposition. It then lays out a month card, a scan button, two stat tiles, the top categories,
 * the newest receipts, and a final card whose content depends on whether any receipts exist. Every
 * navigation is handed back through the callback parameters, and the only state the screen holds
 * is its scroll position and the remembered values. displayDate is a separate helper for showing
 * stored ISO dates.
 */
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
                Text(Money.format(summary.grandTotalCents), color = onAccent, fontSize = 38.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-1).sp)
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


/*
 * Renders a scrollable settings page of cards for appearance, export and backup, markets,
 * categories and demo data, and hands each action to a callback supplied by the caller. Export,
 * backup and demo loading fire their callbacks directly. Restoring and clearing demo data first
 * set a warning flag, and the matching confirmation dialog calls the callback. Local state decides
 * which dialog is drawn after the column: the add-market dialog, the category editor or either
 * warning. A category edit comes back through onCategory, and the editor closes when editing is
 * cleared.
 */
@Composable
fun SettingsScreen(
    markets: List<String>,
    demoMode: Boolean,
    onExportXlsx: () -> Unit,
    onExportCsv: () -> Unit,
    onBackup: () -> Unit,
    onRestore: () -> Unit,
    onDemo: () -> Unit,
    onClearDemo: () -> Unit,
    onAddMarket: (String) -> Unit,
    categories: List<Category> = CategoryDefaults.all,
    onCategory: (Category) -> Unit = {},
) {
    // Holds the id of the category whose dialog is open, or null when no dialog is shown. Because
    // it uses rememberSaveable, it survives configuration changes. The plain remember flags below
    // start again at false.
    var editing = rememberSaveable { mutableStateOf<String?>(null) }
    var addMarket = remember { mutableStateOf(false) }
    var warnRestore = remember { mutableStateOf(false) }
    var warnClear = remember { mutableStateOf(false) }
    // Set to true when editing holds a freshly generated id rather than the id of an existing
    // category. It is passed to CategoryDialog and is saved alongside editing so the two stay
    // consistent.
    var creating = rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(23.dp)
    ) {
        AppearanceSettings()
        PageHeader(
            "Gut aufgehoben",
            "Deine Daten",
            "Exportieren, sichern und deine Märkte und Kategorien verwalten."
        )
        AppCard {
            Text("Wiederkehrende Einträge", style = MaterialTheme.typography.titleMedium)
            Text(
                "Miete, Abos und andere regelmäßige Kosten verteilen sich automatisch.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        AppCard {
            Text("Export & Sicherung", style = MaterialTheme.typography.titleMedium)
            ActionRow(
                Icons.Outlined.TableChart,
                "Für Excel exportieren",
                "Echte Excel-Datei (.xlsx)",
                onExportXlsx
            )
            ActionRow(
                Icons.Outlined.Description,
                "Als CSV exportieren",
                "Tabellendaten mit Semikolon",
                onExportCsv
            )
            ActionRow(
                Icons.Outlined.SaveAlt,
                "Sicherung erstellen",
                "Alle Einkäufe, Märkte und Bonfotos",
                onBackup
            )
            // Unlike the three rows above, this row only raises the warning flag. onRestore runs
            // only after the user confirms in the dialog near the end of the function.
            ActionRow(
                Icons.Outlined.Restore,
                "Sicherung einlesen",
                "Einkäufe aus einer Lorsadex-Datei übernehmen"
            ) {
                warnRestore.value = true
            }
        }
        AppCard {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.CenterVertically
            ) {
                Text("Deine Märkte", style = MaterialTheme.typography.titleMedium)
                // Only sets the flag. The add-market dialog itself is drawn after the column.
                IconButton({ addMarket.value = true }) { Icon(Icons.Outlined.Add, null) }
            }
            // The hint appears only when the list is empty. Otherwise the forEach below draws one
            // avatar row per market name.
            if (markets.isEmpty()) {
                Text(
                    "Neue Märkte werden beim Speichern eines Bons nach deiner Bestätigung aufgenommen.",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            markets.forEach {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MarketAvatar(it)
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }
            }
        }
        AppCard {
            Text("Kategorien", style = MaterialTheme.typography.titleMedium)
            Text(
                "Tippe auf eine Kategorie, um sie zu bearbeiten — oder lege eine neue an.",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
            categories.forEach { cat ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // creating is reset before editing is set, so a dialog opened for an
                            // existing category is never treated as a new one after an earlier
                            // create.
                            creating.value = false
                            editing.value = cat.id
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        cat.name,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f)
                    )
                    Icon(Icons.Outlined.Edit, null, tint = muted)
                }
            }
            Button(
                {
                    // A random UUID matches no existing category, so the lookup below builds a
                    // blank Category carrying this id, and creating tells the dialog it is new.
                    creating.value = true
                    editing.value = UUID.randomUUID().toString()
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            ) {
                Icon(Icons.Outlined.Add, null); Text("Kategorie anlegen")
            }
        }
        AppCard {
            Text("Beispieldaten", style = MaterialTheme.typography.titleMedium)
            Text(
                "Lade einige Beispiel-Einkäufe, um Kategorien, Märkte und Filter auszuprobieren.",
                color = muted,
                style = MaterialTheme.typography.bodyMedium
            )
            Button(onDemo, Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Beispieldaten laden") }
            // The remove button appears only while demoMode is true. It opens a warning instead of
            // calling onClearDemo directly.
            if (demoMode) TextButton(
                onClick = { warnClear.value = true },
                modifier = Modifier.padding(top = 6.dp)
            ) { Text("Beispieldaten entfernen") }
        }
        Text(
            "Lorsadex 1.0.0-R1 · Testversion\nLorsadex ist ein vorläufiger Name.",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    if (addMarket.value) {
        // This state is remembered inside the if block, so it leaves composition when the dialog
        // closes and the next opening starts empty. Confirming is disabled while the text is empty
        // or whitespace. The text is passed to onAddMarket without trimming.
        var name = remember { mutableStateOf("") }
        AlertDialog(
            { addMarket.value = false },
            confirmButton = {
                TextButton(
                    enabled = !name.value.isBlank(),
                    onClick = {
                        onAddMarket(name.value)
                        addMarket.value = false
                    }
                ) { Text("Hinzufügen") }
            },
            dismissButton = { TextButton({ addMarket.value = false }) { Text("Abbrechen") } },
            title = { Text("Markt hinzufügen") },
            text = {
                OutlinedTextField(
                    name.value,
                    { name.value = it },
                    label = { Text("Name") },
                    singleLine = true)
            }
        )
    }
    // An unknown id opens the dialog for a new, still unnamed category
    editing.value?.let { id ->
        val category = categories.firstOrNull { it.id == id } ?: Category(id, "")
        // Dismissing only clears editing and leaves creating as it is. The next tap on a row or on
        // the create button sets creating again before editing, so the stale value is never used.
        CategoryDialog(
            category,
            categories,
            creating.value,
            { editing.value = null }
        ) {
            // The result is handed to the caller before the dialog closes. Clearing editing
            // removes the dialog on the next recomposition.
            onCategory(it)
            editing.value = null
        }
    }
    if (warnRestore.value) AlertDialog(
        { warnRestore.value = false },
        confirmButton = {
            TextButton({
                // The warning is closed before onRestore runs, so the dialog does not stay on
                // screen while the caller handles the restore.
                warnRestore.value = false
                onRestore()
            }) { Text("Einlesen") }
        },
        dismissButton = { TextButton({ warnRestore.value = false }) { Text("Abbrechen") } },
        title = { Text("Sicherung einlesen?") },
        text = { Text("Einkäufe werden nach ihrer Kennung übernommen. Bestehende Einträge gleichen Namens werden nicht doppelt angelegt.") })
    if (warnClear.value) AlertDialog(
        { warnClear.value = false },
        confirmButton = {
            TextButton({
                // Works like the restore warning: the flag is cleared first, then onClearDemo
                // runs. Dismissing or cancelling only clears the flag.
                warnClear.value = false
                onClearDemo()
            }) { Text("Entfernen") }
        },
        dismissButton = { TextButton({ warnClear.value = false }) { Text("Abbrechen") } },
        title = { Text("Beispieldaten entfernen?") },
        text = { Text("Nur Einkäufe, die Lorsadex als Beispiel erzeugt hat, werden gelöscht.") })
}
