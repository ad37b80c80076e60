/*
 * Starts the app: launches MainActivity under Robolectric, its host here, lets it draw its first
 * screen and saves that screen as target/screenshot.png. With -Ddemo=true the demo receipts are
 * loaded first, so the picture shows the list and the month's totals.
 * Run: mvn -q test -Dtest=StartApp [-Ddemo=true]
 */
package de.lorsadex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (System.getProperty("demo") == "true") {
            val vm = ViewModelProvider(activity)[AppViewModel::class.java]
            vm.demo()
            // Room writes and reads on its own threads, so the main looper is run until the list
            // has arrived.
            var waited = 0
            while ((vm.busy.value != null || vm.receipts.value.isEmpty()) && waited++ < 200) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirmfoto gespeichert: ${file.absolutePath}")
    }
}
