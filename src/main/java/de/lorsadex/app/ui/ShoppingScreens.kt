/*
 * Draws a compact spending chart: receipts are summed per date string into fourteen daily totals,
 * which are scaled against the largest total into rounded bars on a Canvas, with a caption row
 * below.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.lorsadex.app.domain.Receipt
import java.time.LocalDate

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
