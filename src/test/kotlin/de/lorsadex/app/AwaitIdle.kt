/*
 * Test helper: lets the main looper run until AppViewModel's task has finished.
 */
package de.lorsadex.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the view model's task has finished. */
internal fun AppViewModel.awaitIdle() {
    var waited = 0
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    } while (busy.value != null && waited++ < 600)
}
