/*
 * Renders one receipt as a tappable Compose card: a market avatar, a middle column with the market
 * name, a date and item-count line and an optional fuel line, then a right column with the total.
 * The fuel line and the right-column marker are chosen from the receipt's lines and its id.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt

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
