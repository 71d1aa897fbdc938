/*
 * Tests the live player route by composing LivePlayerRouteContent in a NavHost on a Robolectric
 * activity and fetching channel urls from a local provider server. open goes through the same
 * steps as the channel list, recording the access and navigating to player/ with the url encoded,
 * and the tests then check what the ExoPlayer was handed, the paths the provider received and what
 * the stores kept. The route's states live in a remembered object inside launchRoute, so a second
 * launch starts from fresh states and picks up only what the zoom store persisted.
 * Picture-in-picture is observed through two callbacks that capture the handlers and every
 * reported media state.
 */
package com.dormeno

import android.net.Uri
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dormeno.ComposeTestSupport.nodeWithTag
import com.dormeno.ComposeTestSupport.pressKey
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.PlayerTestSupport.waitUntil
import com.dormeno.cast.DeviceType
import com.dormeno.data.PlayerZoomMode
import com.dormeno.data.SharedPreferencesLastMainDestinationStore
import com.dormeno.data.SharedPreferencesLastWatchedUrlStore
import com.dormeno.data.SharedPreferencesPlayerZoomPreferenceStore
import com.dormeno.data.PlaylistApi
import com.dormeno.data.HttpPlaylistContentFetcher
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.PipMediaHandlers
import com.dormeno.player.PipMediaState
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.stubs.ProviderStandIn
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player/{url} route (LivePlayerRouteContent) as NavHostContent declares it. */
@RunWith(RobolectricTestRunner::class)
class LivePlayerRouteTest {
    private val provider = ProviderStandIn()
    /**
     * The channel urls are built as base plus a path, so base carries the trailing slash.
     */
    private val base = provider.start()
    private val graph = TestGraph()
    private val lastWatched = SharedPreferencesLastWatchedUrlStore(graph.context)
    private val zoomStore = SharedPreferencesPlayerZoomPreferenceStore(graph.context)
    private val progress = PlaybackProgressRepository(graph.db.playbackProgressDao())
    private val controller = ActivationFlowController(graph.repository, graph.retrofit.create(PlaylistApi::class.java), HttpPlaylistContentFetcher())
    // The Notícias tab of the channel list; the query checks the url reaches the player as given.
    private val news = listOf(
        Channel("Notícias 24h HD", "${base}live/demo/demo123/101.ts?t=a%2Fb", "Notícias", null),
        Channel("Canal Informação", "${base}live/demo/demo123/102.ts", "Notícias", null),
    )
    /**
     * Set by the route through its callback; the picture-in-picture test calls it directly instead
     * of going through a system window.
     */
    private var pipHandlers: PipMediaHandlers? = null
    /**
     * Collects every state the route reports, so a test can check all of them and not just the
     * last.
     */
    private val pipStates = mutableListOf<PipMediaState>()
    /**
     * Assigned while launchRoute composes, so open and currentUrl only work after a launch.
     */
    private lateinit var nav: NavHostController

    @After
    fun stop() {
        // Activities are destroyed first, so the players have stopped before the provider server
        // goes away.
        PlayerTestSupport.closeAll()
        provider.stop()
    }

    /**
     * Defaults to TV; the zoom test passes PHONE to get the phone controls.
     */
    private fun launchRoute(deviceType: DeviceType = DeviceType.TV): ComponentActivity = PlayerTestSupport.launch {
        val scope = rememberCoroutineScope()
        nav = rememberNavController()
        val entry = nav.currentBackStackEntryAsState()
        // Remembered, so these states survive recomposition; each new activity gets a fresh set
        // and drops whatever the earlier one held.
        val states = remember {
            object {
                val all = mutableStateOf(news)
                val category = mutableStateOf(news)
                val source = mutableStateOf<String?>("Notícias")
                val highlight = mutableStateOf<String?>(null)
                val carousel = mutableStateOf(false)
                val hideJob = mutableStateOf<Job?>(null)
                val selected = mutableStateOf<String?>(null)
                // As the shell keeps it: started from the store.
                val zoom = mutableStateOf(zoomStore.readZoomMode())
            }
        }
        // Passed to the route as a plain value, with states.zoom passed alongside so the route can
        // also change it.
        val zoom by states.zoom
        NavHost(nav, startDestination = "home") {
            // An empty start destination, so the player route always has an entry beneath it on
            // the back stack.
            composable("home") {}
            composable("player/{url}", arguments = listOf(navArgument("url") { type = NavType.StringType })) { backStackEntry ->
                LivePlayerRouteContent(
                    null, states.all, controller, scope, lastWatched, SharedPreferencesLastMainDestinationStore(graph.context),
                    progress, nav, entry, states.category, states.source, states.highlight, states.carousel, states.hideJob,
                    states.selected, zoom, false, { pipStates += it }, { pipHandlers = it }, deviceType, zoomStore, states.zoom,
                )(this, backStackEntry)
            }
        }
    }

    // As the channel list opens a channel: recorded, then the encoded url as the route.
    private fun open(channel: Channel) {
        // Each call uses a new MainScope and a throwaway selected-url state; only the stores and
        // the progress repository keep what it records.
        recordChannelAccess(lastWatched, SharedPreferencesLastMainDestinationStore(graph.context), kotlinx.coroutines.MainScope(), mutableStateOf(null), progress, channel)
        // Uri.encode escapes the slashes, the '?' and the '%' of the url, so the whole url fits in
        // one route segment, and Navigation decodes the argument back to the original text.
        nav.navigate("player/${Uri.encode(channel.url)}")
        settle()
    }

    /**
     * The decoded argument, which the tests compare with the raw channel url.
     */
    private fun currentUrl() = nav.currentBackStackEntry?.arguments?.getString("url")

    @Test
    fun opensTheChannelFullScreenAndAsksTheStreamStandIn() {
        val activity = launchRoute()
        open(news[0])

        // The player was handed the original url, query included, and not its encoded route form.
        assertEquals(news[0].url, PlayerTestSupport.player(activity)?.currentMediaItem?.localConfiguration?.uri.toString())
        // The server saw the query with %2F still in place.
        waitUntil("the stream request") { "/live/demo/demo123/101.ts?t=a%2Fb" in provider.requestedPaths }
        // The access is stored under the "channel" key.
        assertEquals(news[0].url, lastWatched.readUrl("channel"))
    }

    @Test
    fun surfingDownSwitchesToTheNextChannelOfTheCategoryAndTheCarouselHides() {
        val activity = launchRoute()
        open(news[0])

        // DOWN on the TV starts surfing and shows the carousel of the category's channels.
        pressKey(KeyEvent.KEYCODE_DPAD_DOWN)
        assertNotNull(nodeWithTag("channel_surf_carousel"))
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        // The route now carries the next channel of the category in the list.
        assertEquals(news[1].url, currentUrl())
        // Home is still the entry below, so the switch replaced the player entry rather than
        // piling a second one on top of it.
        assertEquals("home", nav.previousBackStackEntry?.destination?.route)
        assertEquals(news[1].url, lastWatched.readUrl("channel"))
        assertEquals(news[1].url, PlayerTestSupport.player(activity)?.currentMediaItem?.localConfiguration?.uri.toString())

        // UP brings the carousel back so the test can watch its timer hide it.
        pressKey(KeyEvent.KEYCODE_DPAD_UP)
        assertNotNull(nodeWithTag("channel_surf_carousel"))
        // The hide timer runs on the shell's scope, in real time.
        waitUntil("the carousel to hide") { nodeWithTag("channel_surf_carousel") == null }

    }

    @Test
    fun zoomModeChosenOnAPhonePersistsAcrossARestartOfTheRoute() {
        val first = launchRoute(DeviceType.PHONE)
        open(news[0])
        // The D-pad press comes before the zoom button is clicked.
        pressKey(KeyEvent.KEYCODE_DPAD_DOWN)
        ComposeTestSupport.clickTag("player_zoom_button")
        // PlayerZoomMode.ZOOM maps to AspectRatioFrameLayout's zoom resize mode.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, PlayerTestSupport.playerView(first)?.resizeMode)
        PlayerTestSupport.closeAll()

        // A new activity with fresh remembered states, so its zoom can only come from
        // zoomStore.readZoomMode().
        val second = launchRoute(DeviceType.PHONE)
        open(news[0])
        assertEquals(PlayerZoomMode.ZOOM, zoomStore.readZoomMode())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, PlayerTestSupport.playerView(second)?.resizeMode)
    }

    @Test
    fun playPauseFromPictureInPictureReachesThePlayer() {
        val activity = launchRoute()
        open(news[0])
        val player = PlayerTestSupport.player(activity)!!
        // Playback starts as soon as the channel opens.
        assertTrue(player.playWhenReady)

        // The handler that the route gave picture-in-picture toggles the same ExoPlayer.
        pipHandlers!!.playPause()
        settle()
        assertFalse(player.playWhenReady)
        assertTrue(pipStates.all { it.isLive })
        // A live channel offers no seek-forward action to picture-in-picture.
        assertNull(pipHandlers!!.seekForward)
    }

    // J8's recovery: once the player gives up on a stream the provider does not serve, the screen
    // reconnects by itself after its backoff and asks the provider again.
    @Test
    fun aFailedStreamIsAskedForAgainAfterTheBackoff() {
        val activity = launchRoute()
        // Same host and path shape as the working channels; the provider does not serve this path.
        open(Channel("Canal Fora do Ar", "${base}live/demo/demo123/999.ts", "Notícias", null))
        // Counts every request for the path, so a retry shows up as a rise in the count.
        fun asked() = provider.requestedPaths.count { it.endsWith("/999.ts") }

        waitUntil("the player error") { PlayerTestSupport.player(activity)?.playerError != null }
        // Read after the error, so only requests made after it count as the reconnection.
        val before = asked()
        // While waiting out the backoff the screen shows its loading node.
        assertNotNull(nodeWithTag("player_loading"))
        waitUntil("the reconnection") { asked() > before }
    }
}
