package com.dormeno

import android.net.Uri
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dormeno.ComposeTestSupport.clickText
import com.dormeno.ComposeTestSupport.hasText
import com.dormeno.ComposeTestSupport.nodeWithTag
import com.dormeno.ComposeTestSupport.pressKey
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.PlayerTestSupport.player
import com.dormeno.PlayerTestSupport.waitUntil
import com.dormeno.cast.DeviceType
import com.dormeno.data.SharedPreferencesLastWatchedUrlStore
import com.dormeno.data.SharedPreferencesPlayerZoomPreferenceStore
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import com.dormeno.player.groupSeriesShows
import com.dormeno.stubs.ProviderStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vod-player/{mediaId}/{url} and youtube-trailer/{videoId} routes as NavHostContent declares them. */
@RunWith(RobolectricTestRunner::class)
class VodPlayerRouteTest {
    private val provider = ProviderStandIn()
    private val base = provider.start()
    private val graph = TestGraph()
    private val lastWatched = SharedPreferencesLastWatchedUrlStore(graph.context)
    private val progress = PlaybackProgressRepository(graph.db.playbackProgressDao())
    // Movie 201 of the provider's catalogue, 6300 s long; movies are keyed by their url.
    private val movie = VodItem("${base}movie/demo/demo123/201.mp4", "Perseguição Final", "${base}movie/demo/demo123/201.mp4", VodType.MOVIE, "Filmes Ação")
    private val shows = groupSeriesShows(
        listOf("S01E01" to 3011, "S01E02" to 3012, "S02E01" to 3021).map { (tag, id) ->
            VodItem("${base}series/demo/demo123/$id.mp4", "Cidade Oculta $tag", "${base}series/demo/demo123/$id.mp4", VodType.SERIES, "Séries Drama")
        }
    )
    private val title = mutableStateOf<Pair<String, String?>?>(null)
    private lateinit var nav: NavHostController

    @After
    fun stop() {
        PlayerTestSupport.closeAll()
        provider.stop()
    }

    private fun launchRoutes(): ComponentActivity = PlayerTestSupport.launch {
        val scope = rememberCoroutineScope()
        nav = rememberNavController()
        val seriesShows = remember { mutableStateOf<List<SeriesShow>>(shows) }
        val zoomStore = remember { SharedPreferencesPlayerZoomPreferenceStore(graph.context) }
        val zoom = remember { mutableStateOf(zoomStore.readZoomMode()) }
        NavHost(nav, startDestination = "home") {
            composable("home") {}
            composable(
                "vod-player/{mediaId}/{url}",
                arguments = listOf(navArgument("mediaId") { type = NavType.StringType }, navArgument("url") { type = NavType.StringType }),
            ) { entry ->
                VodPlayerRouteContent(
                    DeviceType.TV, nav, zoomStore, progress, lastWatched, scope, zoom.value, false, {}, {}, title, seriesShows, zoom,
                )(this, entry)
            }
            composable("youtube-trailer/{videoId}", arguments = listOf(navArgument("videoId") { type = NavType.StringType })) { entry ->
                TrailerRouteContent(nav)(this, entry)
            }
        }
    }

    private fun play(mediaId: String, url: String) {
        nav.navigate("vod-player/${Uri.encode(mediaId)}/${Uri.encode(url)}")
        settle()
    }

    private fun saved(mediaId: String) = runBlocking { progress.getStatusFor(listOf(mediaId))[mediaId] }

    @Test
    fun playingAMovieSavesItsPositionAndASecondOpenResumesFromIt() {
        runBlocking { progress.saveVodMetadata(movie) }
        val activity = launchRoutes()
        play(movie.mediaId, movie.url)
        waitUntil("the movie to play") { player(activity)?.isPlaying == true }
        repeat(4) { pressKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) }
        waitUntil("a minute in") { player(activity)!!.currentPosition > 60_000 }
        nav.popBackStack()
        waitUntil("the position saved on leaving") { (saved(movie.mediaId)?.positionMs ?: 0) > 60_000 }
        val savedMs = saved(movie.mediaId)!!.positionMs

        play(movie.mediaId, movie.url)
        // Playing from the start would need a minute; the seek to the saved position needs none.
        waitUntil("the resume") { (player(activity)?.currentPosition ?: 0) >= savedMs }
        assertTrue(player(activity)!!.currentPosition < savedMs + 30_000)
        assertFalse(saved(movie.mediaId)!!.watched)
    }

    @Test
    fun theLastMinutesMarkTheMovieWatched() {
        // Left five minutes before the end last time.
        runBlocking {
            progress.saveVodMetadata(movie)
            progress.saveProgress(movie.mediaId, positionMs = (6_300 - 5 * 60) * 1000L)
        }
        assertFalse(saved(movie.mediaId)!!.watched)
        val activity = launchRoutes()
        play(movie.mediaId, movie.url)
        waitUntil("the movie to play") { player(activity)?.isPlaying == true }
        nav.popBackStack()
        waitUntil("the movie marked watched") { saved(movie.mediaId)!!.watched }
    }

    @Test
    fun anEpisodeOffersTheNextEpisodeAndNextOpensIt() {
        val (first, second) = shows.single().seasons.getValue(1)
        launchRoutes()
        play(first.mediaId, first.url)
        // The controls hide after 5 s of play; a key brings them back.
        if (!hasText("Próximo episódio")) pressKey(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(hasText("Próximo episódio"))

        clickText("Próximo episódio")
        assertEquals(second.url, nav.currentBackStackEntry?.arguments?.getString("url"))
        assertEquals("home", nav.previousBackStackEntry?.destination?.route)
        assertEquals(second.mediaId to "Cidade Oculta", title.value)
        assertEquals(second.url, lastWatched.readUrl("series"))
        waitUntil("the episode's metadata") { saved(second.mediaId)?.showKey == shows.single().key }
    }

    @Test
    fun trailerRouteShowsThePlayerForAWellFormedIdAndTheErrorTextOtherwise() {
        launchRoutes()
        nav.navigate("youtube-trailer/M7lc1UVf-VE")
        waitUntil("the trailer player") { nodeWithTag("youtube_trailer_player") != null }
        assertTrue(hasText("Carregando trailer..."))

        nav.navigate("youtube-trailer/not-an-id")
        settle()
        assertTrue(hasText("Este trailer não está disponível."))
        assertEquals(null, nodeWithTag("youtube_trailer_player"))
    }
}
