/*
 * Draws a save button whose click clears the pending confirmation and then calls onSave with the
 * receipt. The flag passed with it is true when the trimmed market name matches none of the known
 * markets, ignoring case.
 */
package de.lorsadex.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.lorsadex.app.domain.Receipt

internal class SaveButtonContent(
    private val onSave: (Receipt, Boolean) -> Unit,
    private val receipt: Receipt,
    private val markets: List<String>,
    private val confirmation: MutableState<Receipt?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click handler is rebuilt only when onSave, receipt or markets change; confirmation
        // is captured but is not a key.
        val remembered = remember(onSave, receipt, markets) {
            {
                confirmation.value = null
                val existing = markets.any {
                    it.equals(receipt.market.trim(), ignoreCase = true)
                }
                // Second argument tells whether the market is new
                onSave(receipt, !existing)
            }
        }
        TextButton(onClick = remembered) {
            SaveLabel()
        }
    }
}
