/*
 * Builds a dropdown menu body as a column-scoped composable lambda with one item per entry of
 * choices, in the map's iteration order.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class AppearanceMenuItems(
    private val choices: Map<String, Appearance>,
    private val select: (theme: String) -> Unit,
    private val expanded: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        for ((key, value) in choices) {
            // Selecting an entry applies it and closes the menu.
            val onClick = remember(select, key) { { select(key); expanded.value = false } }
            DropdownMenuItem(text = { MenuItemText(value) }, onClick = onClick)
        }
    }
}
