/*
 * Shows a dialog for creating or editing one category, with a name field and a dropdown for
 * picking its parent. The typed name and chosen parent are kept in state keyed by the category's
 * id. The parent choices are worked out from the full category list by walking each candidate's
 * ancestor chain. Confirming passes the caller a copy of the category with the trimmed name and
 * the chosen parent. Dismissing passes back nothing.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import de.lorsadex.app.R
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults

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
