/*
 * Exports the selection built from the given ids as an Excel file to the Uri, then emits a
 * confirmation message only once that export call returns.
 */
package de.lorsadex.app

import android.net.Uri

suspend fun saveXlsxSelection(vm: AppViewModel, uri: Uri, ids: List<String>) {
    vm.transfer.exportXlsx(uri, vm.receiptsForExport(ids))
    vm.messages.emit("Excel-Datei gespeichert")
}
