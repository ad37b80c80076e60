/*
 * Converts a named JSON appearance's color strings into Compose colors on each lookup.
 */
package de.lorsadex.app.ui

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/** Ein benanntes Erscheinungsbild: freie Keys/Werte, Farben als von parseColor lesbare Strings. */
class Appearance(val name: String, val values: JSONObject) {
    /**
     * Missing keys or unparseable color strings throw.
     */
    fun color(key: String): Color = Color(android.graphics.Color.parseColor(values.getString(key)))
}
