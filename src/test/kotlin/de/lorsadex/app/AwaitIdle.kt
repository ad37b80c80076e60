/*
 * Test helpers: let the main looper run until AppViewModel's task has finished, and empty the
 * database that the process keeps for the next test.
 */
package de.lorsadex.app

import android.os.Looper
import de.lorsadex.app.data.ReceiptDatabase
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the view model's task has finished. */
internal fun AppViewModel.awaitIdle() {
    var waited = 0
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    } while (busy.value != null && waited++ < 600)
}

/**
 * ReceiptDatabase.get keeps one database for the whole test run: after a test that stored data, it
 * is brought back to a new database's state, empty but for the default categories.
 */
internal fun clearDatabase() = thread {
    ReceiptDatabase.get(RuntimeEnvironment.getApplication()).run {
        clearAllTables()
        ReceiptDatabase.seedCategories(openHelper.writableDatabase)
    }
}.join()
