/*
 * Renders the receipt list. ReceiptsScreen keeps the search text and the selected market as
 * remembered state and filters the given receipts on each recomposition. It then fills a lazy
 * column with a header, the search field, the market filter, an optional empty state and one
 * tappable card per receipt. ReceiptItem draws each card, turning the purchase date, total and
 * status into display text.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptSearch
import de.lorsadex.app.domain.ReceiptStatus
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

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
    val dateText = receipt.purchasedAt.atStartOfDay(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d. MMM yyyy", Locale.GERMAN))
    // Only ERLEDIGT maps to FERTIG; every other status shows as OFFEN.
    val status = if (receipt.status == ReceiptStatus.ERLEDIGT) "FERTIG" else "OFFEN"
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
                Text(Money.formatEuro(receipt.totalCents), color = NxInk, fontSize = 17.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(4.dp))
                // The colour follows the label chosen above: green for FERTIG, orange otherwise.
                StatusBadge(status, if (status == "FERTIG") NxGreen else NxOrange)
            }
        }
    }
}
