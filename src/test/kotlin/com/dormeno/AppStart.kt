package com.dormeno

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.dormeno.data.HttpPlaylistContentFetcher
import com.dormeno.parser.Channel
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** MainActivity's Room file. */
const val APP_DATABASE = "player_app.db"

fun isoInDays(days: Long): String = Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()

/**
 * Leaves the app behind the licence check as an earlier activation would have: playlist "1" active
 * for 30 more days, its M3U [source] downloaded into the Room channel cache (or the [channels] given).
 */
fun seedCachedActivation(source: String, channels: List<Channel>? = null) = runBlocking {
    val graph = TestGraph(databaseName = APP_DATABASE)
    graph.repository.updateActiveSourceUrl(source)
    graph.repository.updateCurrentPlaylistId("1")
    graph.repository.saveActivationCache(channels ?: HttpPlaylistContentFetcher().fetchChannels(source), isoInDays(30), isoInDays(30), "1")
    graph.db.close()
}

/** Starts MainActivity with its backend setting at [backendUrl], as the README's start does. */
fun startApp(backendUrl: String): ActivityController<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5e1f00d2c0ffee42")
    System.setProperty("dormeno.backend", backendUrl)
    ComposeTestSupport.track()
    // While setup() idles without a time bound, frames wait for the clock: a spinner's endless
    // animation would keep that idle busy for ever. settle() is bounded in time, so frames run there.
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { ShadowChoreographer.setPaused(false) }
}

/** Settles the main looper until [condition] holds; network answers come on other threads. */
fun settleUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        ComposeTestSupport.settle(200)
        if (condition()) return true
        Thread.sleep(50)
    }
    return condition()
}
