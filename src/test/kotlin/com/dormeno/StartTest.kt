package com.dormeno

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dormeno.ComposeTestSupport.clickTag
import com.dormeno.ComposeTestSupport.clickText
import com.dormeno.ComposeTestSupport.hasText
import com.dormeno.ComposeTestSupport.nodeWithTag
import com.dormeno.ComposeTestSupport.pressKey
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.data.formatExpiryDate
import com.dormeno.stubs.BackendStandIn
import com.dormeno.stubs.ProviderStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app as its launcher starts it: MainActivity on a television screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class StartTest {
    private val provider = ProviderStandIn()
    private val base = provider.start()
    private var app: ActivityController<MainActivity>? = null

    // The activity is destroyed so no effect of its composition outlives the test.
    @After
    fun close() {
        app?.pause()?.stop()?.destroy()
        settle()
        provider.stop()
    }

    // J1: against the backend, whose status never says "active", the device waits for activation
    // and shows what to give to whoever activates it.
    @Test
    fun waitsForActivationShowingTheDeviceKeyAndMac() {
        val backend = BackendStandIn()
        app = startApp(backend.start())
        try {
            assertTrue(settleUntil { hasText("Aguardando ativação") })
            val graph = TestGraph()
            assertEquals(graph.deviceKeys.getOrCreate(), ComposeTestSupport.textOf("activation_device_key_text"))
            assertEquals(graph.macReader.read(), ComposeTestSupport.textOf("activation_mac_address_text"))
            assertTrue(backend.requests.any { it.path == "/api/device/status" })
        } finally {
            backend.stop()
        }
    }

    // J4, behind the licence check: the app opens on Canais, the rail moves to Filmes, and Back on
    // a top-level screen asks whether to exit, whose confirm finishes the activity.
    @Test
    fun opensOnChannelsTheRailMovesAndBackAsksToExit() {
        seedCachedActivation(base + "playlist.m3u")
        app = startApp(unreachableUrl())
        assertTrue(settleUntil { hasText("Notícias 24h HD") })
        assertTrue(hasText("EXP 30d"))

        clickText("Filmes")
        assertTrue(settleUntil { hasText("Perseguição Final") })
        assertEquals("movies", app!!.get().currentRoute)

        app!!.get().onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(hasText("Do you want to exit the app?"))
        clickTag("exit_confirmation_confirm_button")
        assertTrue(app!!.get().isFinishing)
    }

    // J25 and J28: Configurações leads to the app information, which shows the cached expiry,
    // the MAC and the device key.
    @Test
    fun appInformationShowsTheCachedExpiryMacAndKey() {
        seedCachedActivation(base + "playlist.m3u")
        app = startApp(unreachableUrl())
        assertTrue(settleUntil { hasText("Notícias 24h HD") })
        clickText("Configurações")
        clickText("Informações da aplicação")
        assertEquals("settings/app-info", app!!.get().currentRoute)
        val graph = TestGraph()
        assertEquals(formatExpiryDate(isoInDays(30)), ComposeTestSupport.textOf("app_info_expires_at"))
        assertEquals(graph.macReader.read(), ComposeTestSupport.textOf("app_info_mac_address"))
        assertEquals(graph.deviceKeys.getOrCreate(), ComposeTestSupport.textOf("app_info_device_key"))
    }

    // J4 and J25 on a television: the rail's body scrolls, so the D-pad reaches Configurações,
    // which then lies within the window, and Enter on it opens settings.
    @Test
    fun theDpadReachesConfiguracoesOnTheRailWithinTheWindow() {
        seedCachedActivation(base + "playlist.m3u")
        app = startApp(unreachableUrl())
        assertTrue(settleUntil { hasText("Notícias 24h HD") })
        pressKey(KeyEvent.KEYCODE_DPAD_LEFT)
        pressKey(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(true, nodeWithTag("nav_destination_voice-search")?.config?.getOrNull(SemanticsProperties.Focused))
        repeat(6) { pressKey(KeyEvent.KEYCODE_DPAD_DOWN) }
        val settings = nodeWithTag("nav_destination_settings")!!
        assertEquals(true, settings.config.getOrNull(SemanticsProperties.Focused))
        val window = app!!.get().window.decorView
        assertTrue(settings.boundsInWindow.top >= 0f && settings.boundsInWindow.bottom <= window.height)
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("settings", app!!.get().currentRoute)
    }

    // J8 and J24: a channel chosen in the list (the first click previews it) plays full screen;
    // leaving the app shrinks it to picture-in-picture, whose play/pause action reaches the player.
    @Test
    fun aChannelFromTheListPlaysFullScreenAndPictureInPicturePausesIt() {
        seedCachedActivation(base + "playlist.m3u")
        app = startApp(unreachableUrl())
        val row = "channel_row_${base}live/demo/demo123/101.ts"
        assertTrue(settleUntil { ComposeTestSupport.nodeWithTag(row) != null })
        clickTag(row)
        clickTag(row)
        val activity = app!!.get()
        assertEquals("player/{url}", activity.currentRoute)
        val player = PlayerTestSupport.player(activity)!!
        assertEquals(base + "live/demo/demo123/101.ts", player.currentMediaItem?.localConfiguration?.uri.toString())
        assertTrue(player.playWhenReady)

        app!!.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        activity.sendBroadcast(Intent("com.dormeno.ACTION_PIP_PLAY_PAUSE").setPackage(activity.packageName))
        settle()
        assertFalse(player.playWhenReady)
    }

    // J29 and J31: once activated, each return to the foreground asks the backend for the latest
    // version and the announcements. With the backend back (the device registered earlier), the
    // update dialog shows 1.2.0's notes and Upgrade opens settings/updates; then the two
    // announcements show in turn, each Dismiss reaching the backend.
    @Test
    fun backInTheForegroundTheUpdateAndTheAnnouncementsShow() {
        val backendUrl = unreachableUrl()
        seedCachedActivation(base + "playlist.m3u")
        app = startApp(backendUrl)
        assertTrue(settleUntil { hasText("Notícias 24h HD") })
        val backend = BackendStandIn()
        backend.start(Uri.parse(backendUrl).port)
        try {
            runBlocking { TestGraph(backendUrl).repository.register() }
            app!!.pause().stop().restart().resume()
            assertTrue(settleUntil { hasText("Correções e melhorias.") })
            clickTag("update_available_confirm_button")
            assertEquals("settings/updates", app!!.get().currentRoute)

            assertTrue(settleUntil { hasText("Manutenção programada no domingo às 03:00.") })
            clickTag("announcement_dismiss_button")
            assertTrue(settleUntil { hasText("Novos canais de esporte disponíveis.") })
            clickTag("announcement_dismiss_button")
            assertTrue(settleUntil { backend.requests.count { it.path.endsWith("/dismiss") } == 2 })
            assertFalse(hasText("Novos canais de esporte disponíveis."))
        } finally {
            backend.stop()
        }
    }
}
