/*
 * Shows a snackbar host only when a SnackbarHostState is given; with null, nothing is composed.
 */
package de.lorsadex.app.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class ReceiptEditorSnackbarHost(private val snackbarHostState: SnackbarHostState?) {
 @Composable
    operator fun invoke() { snackbarHostState?.let { SnackbarHost(it) } }
}
