/*
 * Renders a scrollable settings page of cards for appearance, export and backup, markets,
 * categories and demo data, and hands each action to a callback supplied by the caller. Export,
 * backup and demo loading fire their callbacks directly. Restoring and clearing demo data first
 * set a warning flag, and the matching confirmation dialog calls the callback. Local state decides
 * which dialog is drawn after the column: the add-market dialog, the category editor or either
 * warning. A category edit comes back through onCategory, and the editor closes when editing is
 * cleared.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import java.util.UUID
import kotlin.text.isBlank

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
