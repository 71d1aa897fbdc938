package com.dormeno

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Player route tests: a ComponentActivity showing [content], the Compose tree tracked. */
object PlayerTestSupport {
    fun launch(content: @Composable () -> Unit): ComponentActivity {
        ComposeTestSupport.track()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        launched += controller
        controller.get().setContent(content = content)
        ComposeTestSupport.settle()
        return controller.get()
    }

    private val launched = mutableListOf<ActivityController<ComponentActivity>>()

    /**
     * Destroys the launched activities and lets the work they leave (the save made on leaving a
     * player, on Room's threads) come back to the main looper within the test: a Compose dispatch
     * still queued when Robolectric resets the looper would stall Compose in the next test.
     */
    fun closeAll() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        repeat(10) {
            ComposeTestSupport.settle(100)
            Thread.sleep(50)
        }
    }

    fun playerView(activity: ComponentActivity): PlayerView? = find(activity.window.decorView)

    fun player(activity: ComponentActivity): ExoPlayer? = playerView(activity)?.player as ExoPlayer?

    private fun find(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** Settles the main looper (virtual time) and lets background I/O run until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            ComposeTestSupport.settle(200)
            Thread.sleep(50)
        }
        check(done()) { "timed out waiting for $what" }
    }
}
