/*
 * Builds a dropdown menu body as a column-scoped composable lambda with one item per entry of
 * choices, in the map's iteration order.
 */
package de.lorsadex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

private class AppearanceMenuItems(
    private val choices: Map<String, Appearance>,
    private val select: (theme: String) -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        for ((key, value) in choices) {
            // Selecting an entry applies it and closes the menu.
            val onClick = remember(select, key) { { select(key); expanded.value = false } }
            DropdownMenuItem(text = { MenuItemText(value) }, onClick = onClick)
        }
    }
}

/** The appearance's name in its own accent colour. */
@Composable
private fun MenuItemText(appearance: Appearance) = Text(appearance.name, color = appearance.color("pine"))

/** The appearances of assets/appearances.json by their keys. */
private fun appearances(context: Context): Map<String, Appearance> {
    val json = JSONObject(context.assets.open("appearances.json").bufferedReader().use { it.readText() })
    return json.keys().asSequence().associateWith { Appearance(json.getJSONObject(it).getString("name"), json.getJSONObject(it)) }
}

private fun preferences(context: Context) = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)

/** At the app's start: applies the appearance chosen last time. */
fun loadAppearance(context: Context) {
    appearance.value = preferences(context).getString("key", null)?.let { appearances(context)[it] }
}

/** Offers the appearances of assets/appearances.json; choosing one recolours the app and is kept. */
@Composable
fun AppearanceSettings() {
    val context = LocalContext.current
    val choices = remember { appearances(context) }
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton({ expanded.value = true }) { Text("Erscheinungsbild: ${appearance.value?.name ?: choices.values.first().name}", color = pine) }
        DropdownMenu(expanded.value, { expanded.value = false }) {
            AppearanceMenuItems(choices, {
                appearance.value = choices.getValue(it)
                preferences(context).edit().putString("key", it).apply()
            }, expanded).invoke(this)
        }
    }
}
