/*
 * Tests the playlist screens against a local backend server: picking a playlist on the no-playlist
 * screen, the change-playlist settings route, and the locked route opened for an expired playlist.
 * show builds a Robolectric activity with the Compose tree tracked and keeps its controller so the
 * teardown can destroy it, and the backend records every request so the tests can check the switch
 * requests and their order. Input goes through clicks and through D-pad presses that move focus
 * down to a tagged node before pressing OK. The setup runs the real controller calls, register and
 * listing, before anything is composed.
 */
package com.dormeno

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dormeno.ComposeTestSupport.clickTag
import com.dormeno.ComposeTestSupport.clickText
import com.dormeno.ComposeTestSupport.hasText
import com.dormeno.ComposeTestSupport.nodeWithTag
import com.dormeno.ComposeTestSupport.pressKey
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.ComposeTestSupport.track
import com.dormeno.data.FAVORITE_TYPE_CHANNEL
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.HttpPlaylistContentFetcher
import com.dormeno.data.PlaylistApi
import com.dormeno.data.PlaylistSummary
import com.dormeno.data.formatExpiryDate
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ActivationFlowState
import com.dormeno.player.NoPlaylistScreen
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.PlaylistLockReason
import com.dormeno.stubs.BackendStandIn
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlaylistSettingsTest {
    /**
     * Records each request with its path and body; switchRequests and the order checks read from
     * it.
     */
    private val backend = BackendStandIn()

    /**
     * Null until show runs, so a test that never shows anything skips the teardown calls.
     */
    private var shown: ActivityController<ComponentActivity>? = null

    // The activity is destroyed so no effect of its composition outlives the test.
    @After
    fun stop() {
        shown?.pause()?.stop()?.destroy()
        settle()
        // Stopped after the activity, so no composition effect is left to call a closed server.
        backend.stop()
    }

    private fun controllerOf(graph: TestGraph) =
        ActivationFlowController(graph.repository, graph.retrofit.create(PlaylistApi::class.java), HttpPlaylistContentFetcher())

    /**
     * Tracks the tree before setting the content and does not settle; each caller settles or waits
     * on its own.
     */
    private fun show(content: @Composable () -> Unit) {
        track()
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shown!!.get().setContent(content = content)
    }

    /**
     * When it times out, the message lists every text on screen, which shows where the flow
     * stopped.
     */
    private fun waitUntil(condition: () -> Boolean) =
        check(settleUntil(10_000, condition)) { "timed out: ${com.dormeno.ComposeTestSupport.texts()}" }

    /**
     * False when no node carries the tag, and also when the node has no Focused property.
     */
    private fun focused(tag: String) = nodeWithTag(tag)?.config?.getOrNull(SemanticsProperties.Focused) == true

    // Moves focus down with the D-pad until the node tagged [tag] has it, then presses OK there.
    private fun pressWithDpad(tag: String) {
        // At most six presses, and none once the tag is focused; if focus never gets there, OK is
        // still pressed on whatever node holds focus.
        repeat(6) { if (!focused(tag)) pressKey(KeyEvent.KEYCODE_DPAD_DOWN) }
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /**
     * Keeps only the bodies of the switch calls, in the order the backend got them.
     */
    private fun switchRequests() = backend.requests.filter { it.path == "/api/device/playlist" }.map { it.body }

    // J2, at the no-playlist state (reached only after an "active" answer): the screen shows the
    // device and the playlists the backend lists for it; picking one switches to it and checks the
    // activation again, which the stand-in answers "not active".
    @Test
    fun noPlaylistScreenListsTheDevicePlaylistsAndSelectingOneSwitchesAndChecksAgain() {
        // Register runs against the backend first, so the controller has the device key that the
        // screen shows and the listing needs.
        val controller = controllerOf(TestGraph(backend.start()))
        runBlocking { controller.register() }
        // Fetched once before composing, so the screen gets a fixed list and its loading state
        // stays false.
        val playlists = runBlocking { controller.listAvailablePlaylists() }
        var state: ActivationFlowState? = null
        show {
            val scope = rememberCoroutineScope()
            NoPlaylistScreen(
                deviceKey = controller.deviceKey(),
                macAddress = controller.macAddress(),
                playlists = playlists,
                isLoading = false,
                onReload = {},
                onPlaylistSelected = { playlist -> scope.launch { state = controller.selectPlaylist(playlist.id) } },
            )
        }
        settle()
        assertTrue(hasText("device: ${controller.deviceKey()}"))
        assertTrue(hasText("Lista M3U") && hasText("Lista Xtream"))

        // The D-pad reaches the second card and OK selects it.
        pressWithDpad("no_playlist_item_2")
        waitUntil { state != null }
        assertEquals(ActivationFlowState.Waiting, state)
        assertEquals(1, switchRequests().size)
        // The request body is JSON carrying the chosen id as a string.
        assertTrue(switchRequests()[0].contains("\"playlist_id\":\"2\""))
        // The status check is the last request, so it came after the switch.
        assertEquals("/api/device/status", backend.requests.last().path)
    }

    // J26: settings/playlist lists this device's playlists, confirms and switches at the backend,
    // dropping the old playlist's favourites and channel cache; "verify" then reports no change
    // (the stand-in is never active) and starts its 60 s cooldown.
    @Test
    fun changePlaylistSwitchesAtTheBackendAndVerifyStartsItsCooldown() {
        val graph = TestGraph(backend.start())
        val controller = controllerOf(graph)
        val favorites = graph.db.favoritesDao()
        runBlocking {
            controller.register()
            // A favourite and a cached channel that belong to the old playlist, so the test can
            // check that the switch removes both.
            favorites.addFavorite(FavoriteEntity(FAVORITES_PROFILE_ID, "http://tv/1.ts", "Canal", FAVORITE_TYPE_CHANNEL))
            graph.repository.saveActivationCache(listOf(Channel("Canal", "http://tv/1.ts", "Notícias", null)), null, null, "1")
        }
        show {
            // The first state gives the MAC that the screen shows as "mac: ..."; the second starts
            // as null.
            ChangePlaylistRoute(
                FocusRequester(), controller, favorites, PlaybackProgressRepository(graph.db.playbackProgressDao()),
                remember { mutableStateOf("02:00:00:00:aa:bb") }, remember { mutableStateOf(null) },
            )
        }
        // The list arrives from the backend asynchronously, so the test waits for its Xtream
        // entry.
        waitUntil { hasText("Lista Xtream") }
        assertTrue(hasText("mac: 02:00:00:00:aa:bb") && hasText("device: ${controller.deviceKey()}"))

        clickText("Lista Xtream")
        assertTrue(hasText("Deseja realmente alterar para a playlist Lista Xtream?"))
        // Focus starts on "Não": OK there closes the question and switches nothing.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(hasText("Deseja realmente alterar"))
        // Declining sends nothing to the backend.
        assertTrue(switchRequests().isEmpty())
        // Reaching the option with the D-pad opens the same question again, and this time it is
        // answered yes by its tag.
        pressWithDpad("change_playlist_option_2")
        clickTag("change_playlist_confirm_yes")
        waitUntil { hasText("Marcada para substituição") }
        assertTrue(switchRequests().single().contains("\"playlist_id\":\"2\""))
        assertTrue(hasText("Playlist alterada. Feche o app e abra novamente para acessar."))
        runBlocking {
            // The switch dropped the old playlist's favourites.
            assertTrue(favorites.getFavorites(FAVORITES_PROFILE_ID).isEmpty())
            // The channel cache is gone as well, so loadCachedActivation finds nothing.
            assertEquals(null, controller.loadCachedActivation())
        }

        clickText("OK")
        pressWithDpad("change_playlist_verify_button")
        // The verify button now shows the cooldown in its label.
        waitUntil { hasText("Verificar playlist atual (60s)") }
        assertTrue(hasText("Sua playlist não mudou. Aguarde 1 minuto para tentar novamente."))
    }

    // J27: an expired playlist found by the activation opens playlist-expired, the locked variant
    // with its banner and the playlist's expiry; activation leaves the back stack.
    @Test
    fun expiredPlaylistOpensTheLockedScreenWithItsBanner() {
        // No backend here; this test only navigates and reads what it was given.
        val graph = TestGraph()
        val controller = controllerOf(graph)
        // Two days in the past, truncated to whole seconds, so the playlist counts as expired.
        val expiredAt = Instant.now().minus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()
        // Null until goToPlaylistExpired sets it, and the locked route reads it from there.
        val lockReason = mutableStateOf<PlaylistLockReason?>(null)
        lateinit var nav: NavHostController
        show {
            nav = rememberNavController()
            NavHost(nav, "activation") {
                composable("activation") {
                    // Runs on the first composition of activation, so the test sees the route only
                    // after the redirect.
                    LaunchedEffect(Unit) { nav.goToPlaylistExpired(lockReason, PlaylistLockReason.EXPIRED) }
                }
                composable("playlist-expired") {
                    LockedChangePlaylistRoute(
                        remember { mutableStateOf(null) }, controller, lockReason, remember { mutableStateOf(expiredAt) },
                        graph.db.favoritesDao(), PlaybackProgressRepository(graph.db.playbackProgressDao()),
                    )
                }
            }
        }
        settle()
        assertEquals("playlist-expired", nav.currentDestination?.route)
        // Nothing sits below the locked screen: activation was taken off the back stack.
        assertEquals(null, nav.previousBackStackEntry)
        assertTrue(hasText("Sua playlist expirou"))
        // The same formatExpiryDate the screen uses, so the check does not hard-code a date
        // format.
        assertTrue(hasText("Expira Em: ${formatExpiryDate(expiredAt)}"))
    }
}
