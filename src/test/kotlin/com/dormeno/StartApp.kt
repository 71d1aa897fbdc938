package com.dormeno

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dormeno.stubs.BackendStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README): the backend stand-in on a loopback port, MainActivity under
 * Robolectric with its backend setting pointing there; prints the texts on the screen and saves
 * target/start-screen.png. The default test run leaves it out (pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = BackendStandIn()
        val url = backend.start()
        println("backend stand-in at $url")
        val activity = startApp(url).get()
        settleUntil { ComposeTestSupport.hasText("Aguardando ativação") }
        ComposeTestSupport.settle(1000)
        println("texts on the screen:")
        ComposeTestSupport.texts().forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
        backend.stop()
    }
}
