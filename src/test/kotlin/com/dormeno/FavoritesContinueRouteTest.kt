/*
 * Drives the favourites and continue-watching routes inside a small NavHost on a Robolectric
 * activity, with Room, shared preferences and an activation cache all taken from one TestGraph.
 * Each test seeds its data first, through toggleFavorite or the progress repository, and then
 * calls launch, which composes both route contents plus two plain destinations that only display
 * what they are given. The mutable states handed to the routes are fields, so a test can clear or
 * preset them before launch and read them afterwards. A removal is checked twice: on screen right
 * away, and in Room only after waitFor, because the screen drops the row before the stored row is
 * gone.
 */
package com.dormeno

import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dormeno.ComposeTestSupport.clickTag
import com.dormeno.ComposeTestSupport.hasText
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.HttpPlaylistContentFetcher
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.PlaylistApi
import com.dormeno.data.SharedPreferencesLastChannelCategoryStore
import com.dormeno.data.SharedPreferencesLastMainDestinationStore
import com.dormeno.data.SharedPreferencesLastWatchedUrlStore
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ContinueTab
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.classifyVodItem
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J18 and J19 through the favourites and continue routes, as NavHostContent composes them. */
@RunWith(RobolectricTestRunner::class)
class FavoritesContinueRouteTest {
    /**
     * One graph per test instance, because JUnit builds a new instance for each test method; the
     * controller, the DAOs and the stores below all share its database and context.
     */
    private val graph = TestGraph()
    /**
     * Serves as the routes' controller and as the source that loadFavoriteChannels resolves
     * favourite entities against.
     */
    private val controller = ActivationFlowController(graph.repository, graph.retrofit.create(PlaylistApi::class.java), HttpPlaylistContentFetcher())
    /**
     * Uses the same Room database as favoritesDao, so the continue route reads back exactly what
     * the second test writes.
     */
    private val progress = PlaybackProgressRepository(graph.db.playbackProgressDao())
    private val favoritesDao = graph.db.favoritesDao()
    /**
     * The url doubles as the channel's favourite mediaId and its test tags, as the tags and the
     * Room check in the first test show.
     */
    private val news = Channel("Canal Notícias", "http://tv.test/live/u/p/1.ts", "Notícias", null)
    private val movieChannel = Channel("Filme Longo", "http://tv.test/movie/u/p/7.mp4", "Filmes Ação", null)
    /**
     * The !! makes the test instance fail at construction if classifyVodItem does not treat this
     * movie url as a VOD item.
     */
    private val movie: VodItem = classifyVodItem(movieChannel)!!

    // The app's states, as the start creates them: empty until loaded.
    private val favoriteMediaIds = mutableStateOf<Set<String>>(emptySet())
    /**
     * loadFavorites fills these two states at launch; the first test empties them again to mimic a
     * restart.
     */
    private val favoriteEntities = mutableStateOf<List<FavoriteEntity>>(emptyList())
    private val favoriteChannelsFromDb = mutableStateOf<List<Channel>>(emptyList())
    private val recentProgress = mutableStateOf<List<PlaybackProgressEntity>>(emptyList())
    /**
     * Set when a channel is opened; the "channels" destination prints it, which is how the tests
     * see which channel was selected.
     */
    private val selectedChannelUrl = mutableStateOf<String?>(null)
    /**
     * Starts on SERIES; the continue test switches it to MOVIES before launch to pick the opening
     * tab.
     */
    private val continueInitialTab = mutableStateOf(ContinueTab.SERIES)
    /**
     * All three preference stores sit on the graph's context, so what the routes write here can be
     * read back by the same store objects.
     */
    private val lastChannelCategoryStore = SharedPreferencesLastChannelCategoryStore(graph.context)
    private val lastWatchedUrlStore = SharedPreferencesLastWatchedUrlStore(graph.context)
    private val lastMainDestinationStore = SharedPreferencesLastMainDestinationStore(graph.context)

    /**
     * Runs once per test instance, before any composition, so the cache already holds both
     * channels when the routes first read it.
     */
    init {
        // Behind the licence check: an M3U playlist cached by an earlier activation.
        runBlocking {
            // Thirty days ahead, truncated to whole seconds and written as Instant's ISO-8601
            // text.
            val expires = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()
            graph.repository.saveActivationCache(listOf(news, movieChannel), expires, null, "1")
        }
    }

    // The activity is destroyed so no effect of its composition outlives the test.
    @After
    fun close() = PlayerTestSupport.closeAll()

    /**
     * Up to 60 rounds of settle(100), a check, then a 50 ms sleep that gives background work real
     * time; a condition that already holds returns after the first settle, and one still false
     * after the last round fails the test with what.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(60) {
            settle(100)
            if (condition()) return
            Thread.sleep(50)
        }
        error("timed out waiting for $what")
    }

    /** Starts an activity whose NavHost holds the two routes; [start] is the first route. */
    private fun launch(start: String) {
        PlayerTestSupport.launch {
            val navController = rememberNavController()
            val scope = rememberCoroutineScope()
            // What the start runs (see LoadFavorites.kt).
            LaunchedEffect(favoritesDao) { loadFavorites(favoritesDao, favoriteMediaIds, favoriteEntities) }
            // Reading favoriteEntities.value both keys and subscribes this effect, so every change
            // to the entity list, a removal included, reloads the favourite channels.
            LaunchedEffect(favoriteEntities.value) { loadFavoriteChannels(controller, favoriteEntities.value, favoriteChannelsFromDb) }
            // States the routes need but these tests never drive; falseState and noString are each
            // shared by several parameters.
            val categoryChannels = mutableStateOf<List<Channel>>(emptyList())
            val fetched = mutableStateOf<Map<String, Channel>>(emptyMap())
            val falseState = mutableStateOf(false)
            val noAction = mutableStateOf<(() -> Unit)?>(null)
            val noString = mutableStateOf<String?>(null)
            NavHost(navController, startDestination = start) {
                composable("favorites") {
                    // FavoritesNavContent returns the route's content lambda, which is applied
                    // here to the composable's scope and back stack entry, the way NavHostContent
                    // does it.
                    FavoritesNavContent(
                        emptyList(), controller, HttpXtreamInfoApi(), favoriteChannelsFromDb, categoryChannels,
                        favoriteMediaIds, favoriteEntities, null, lastChannelCategoryStore, lastWatchedUrlStore,
                        lastMainDestinationStore, scope, selectedChannelUrl, progress, noString, mutableStateListOf(),
                        navController, mutableStateOf(emptyList()), mutableStateOf(null), falseState, noAction,
                        favoritesDao, fetched, noString, falseState, mutableStateOf<List<SeriesShow>>(emptyList()),
                        noString, FocusRequester(),
                    )(this, it)
                }
                composable("continue") {
                    // Built the same way as the favourites route, and it shares categoryChannels
                    // and fetched with it.
                    ContinueSectionContent(
                        progress, controller, HttpXtreamInfoApi(), recentProgress, categoryChannels,
                        mutableStateOf(emptyList()), fetched, null, lastWatchedUrlStore, lastMainDestinationStore,
                        scope, lastChannelCategoryStore, navController, selectedChannelUrl, noString,
                        mutableStateListOf(), mutableStateOf(emptyList()), mutableStateOf(null), falseState, noAction,
                        noString, falseState, mutableStateOf(emptyList()), noString, continueInitialTab, FocusRequester(),
                    )(this, it)
                }
                // A bare destination that shows selectedChannelUrl, so opening a favourite channel
                // can be checked as text.
                composable("channels") { Text("Canais: ${selectedChannelUrl.value}") }
                // Gives navigation toward a movie detail a real target.
                composable("vod/movie/{mediaId}") { Text("Detalhe do filme") }
            }
        }
        // Lets both launched effects and the first frame run before the test starts to look.
        settle()
    }

    @Test
    fun favouritesSurviveARestartInTheirTabsAndOneIsRemoved() {
        // The hearts on a channel row and on a movie card.
        runBlocking {
            // Both toggles start from empty states, so each call adds a favourite and writes it to
            // Room.
            toggleFavorite(this, favoritesDao, favoriteMediaIds, favoriteEntities, news.url, news.name, "channel", "Notícias", null)
            // The movie is stored with its category and logo, which later lets it appear in its
            // tab without any catalogue.
            toggleFavorite(this, favoritesDao, favoriteMediaIds, favoriteEntities, movie.mediaId, movie.title, "movie", movie.category, movie.logoUrl)
        }
        // Restart: the states start empty and the start loads them from Room.
        favoriteMediaIds.value = emptySet()
        // Only the in-memory copies are cleared; the Room rows stay, so whatever shows after
        // launch must come from loadFavorites.
        favoriteEntities.value = emptyList()
        launch("favorites")
        waitFor("the favourite channel") { hasText(news.name) }
        // The favourites open on the channel tab, so the movie is not shown yet.
        assertFalse(hasText(movie.title))
        // The movie catalogue is not loaded: the stored category keeps the movie in its tab.
        clickTag("favorites_tab_MOVIES")
        assertTrue(hasText(movie.title))

        // Remove tags are built from the mediaId, which for a movie is movie.mediaId and for a
        // channel its url.
        clickTag("favorites_remove_${movie.mediaId}")
        // Asserted without waiting, because the row leaves the screen before Room finishes the
        // delete.
        assertFalse(hasText(movie.title))
        waitFor("the removal in Room") { runBlocking { favoritesDao.getFavorites(FAVORITES_PROFILE_ID) }.size == 1 }
        // The channel is what remains, stored with its url as mediaId.
        assertEquals(news.url, runBlocking { favoritesDao.getFavorites(FAVORITES_PROFILE_ID) }.single().mediaId)

        // Opening the channel takes it to Canais as the selected channel.
        clickTag("favorites_tab_TV")
        clickTag("favorites_item_${news.url}")
        // The item carried its url into selectedChannelUrl before the route navigated to channels.
        assertTrue(hasText("Canais: ${news.url}"))
    }

    @Test
    fun continueListsWatchedChannelAndMovieWithTimeLeftAndRemovesOne() {
        // A channel opened, then a movie played to 20 of its 90 minutes.
        runBlocking {
            // Records the opened channel in the watched-url store, the main-destination store, the
            // selected url and the progress repository, as opening a channel in the app does.
            recordChannelAccess(lastWatchedUrlStore, lastMainDestinationStore, this, selectedChannelUrl, progress, news)
        }
        runBlocking {
            progress.upsertWatchOnOpen(movie, progressMs = 0)
            // 20 × 60_000 = 1_200_000 ms of 90 × 60_000 = 5_400_000 ms; the label below shows the
            // position in minutes and the duration as hours:minutes.
            progress.saveProgress(movie.mediaId, positionMs = 20 * 60_000L, durationMs = 90 * 60_000L)
        }
        // Must be set before launch, because the route reads it when it first composes.
        continueInitialTab.value = ContinueTab.MOVIES
        launch("continue")
        // It opens on the tab of the last section used.
        waitFor("the movie") { hasText(movie.title) }
        assertTrue(hasText("Continuar - 20min de 1:30"))

        clickTag("continue_tab_TV")
        assertTrue(hasText(news.name))

        // The remove tag carries the channel url, the key its progress entry was recorded under.
        clickTag("continue_remove_${news.url}")
        assertFalse(hasText(news.name))
        // From two entries down to one; the movie's entry is the one that has to stay.
        waitFor("the removal in Room") { runBlocking { progress.getRecentlyUpdated() }.size == 1 }
        clickTag("continue_tab_MOVIES")
        assertTrue(hasText(movie.title))
    }
}
