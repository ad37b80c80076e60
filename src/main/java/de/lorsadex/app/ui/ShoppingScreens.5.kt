/*
 * Small helpers read or write Compose MutableState holders for the receipt, settings and category
 * screens, and a reusable clickable row composable draws one action entry. The getters read
 * through property delegation, and the setters assign value directly. The delegate function hands
 * its state holders, callbacks and LazyListScope on to a receipts list helper.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.Receipt

/**
 * The delegated getValue returns the same value as state.value; the local name exists only for the
 * delegate.
 */
private fun categoryDialogLambda87(state: MutableState<String>): String {
    val name by state
    return name
}

internal fun categoryDialogLambda91(state: MutableState<String>): String {
    val color by state
    return color
}

private fun categoryDialogLambda94(state: MutableState<Boolean>): Boolean {
    val confirmDelete by state
    return confirmDelete
}

/**
 * Assigns the flag directly; composables that read this state recompose after the write.
 */
internal fun categoryDialogLambda95(state: MutableState<Boolean>, value: Boolean) {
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

internal fun receiptsScreenLambda23(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun receiptsScreenLambda26(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun settingsScreenLambda63(state: MutableState<String>, value: String) {
    state.value = value
}

private fun settingsScreenLambda71(state: MutableState<String>, value: String) {
    state.value = value
}

private fun categoryDialogLambda88(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun categoryDialogLambda92(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passes all seven arguments on unchanged and in the same order.
 */
fun receiptsScreenLambdaDelegate(
    receipts: List<Receipt>,
    categories: List<Category>,
    searchState: MutableState<String>,
    filterState: MutableState<String>,
    onOpen: () -> Unit,
    onSelect: (Receipt) -> Unit,
    scope: LazyListScope,
) {
    receiptsScreenLambda32Lambda31(receipts, categories, searchState, filterState, onOpen, onSelect, scope)
}
