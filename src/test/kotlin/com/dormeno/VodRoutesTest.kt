/*
 * Drives the movie and series list and detail route bodies inside a NavHost in a PlayerTestSupport
 * activity, while the provider serves an M3U playlist or Xtream endpoints over loopback. Each test
 * first calls activate, which writes an activation cache for one source into TestGraph's
 * repository and returns its channels. The route factories then receive the test's own mutable
 * states and maps, so tests can seed them before launch and read them afterwards. Checks read the
 * screen through ComposeTestSupport texts and tags, the current route pattern and decoded
 * arguments, rows in the in-memory database, and the provider's log of requested paths.
 */
package com.dormeno

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dormeno.ComposeTestSupport.clickTag
import com.dormeno.ComposeTestSupport.clickText
import com.dormeno.ComposeTestSupport.hasText
import com.dormeno.ComposeTestSupport.nodeWithTag
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.ComposeTestSupport.texts
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.HttpPlaylistContentFetcher
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.PlaylistApi
import com.dormeno.data.SharedPreferencesLastMainDestinationStore
import com.dormeno.data.SharedPreferencesLastWatchedUrlStore
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import com.dormeno.player.classifyVodItems
import com.dormeno.player.groupSeriesShows
import com.dormeno.stubs.ProviderStandIn
import com.dormeno.ui.theme.PlayerAppTheme
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs J12–J15 and J20 through the movie and series route bodies, as NavHostContent hosts them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class VodRoutesTest {
    private val provider = ProviderStandIn()
    private val base = provider.start()
    private val graph = TestGraph()
    /**
     * Reads the activation cache, the active source and the category index that activate writes
     * through the same repository.
     */
    private val controller = ActivationFlowController(graph.repository, graph.retrofit.create(PlaylistApi::class.java), HttpPlaylistContentFetcher())
    private val progress = PlaybackProgressRepository(graph.db.playbackProgressDao())
    private lateinit var nav: NavHostController

    // The app's VOD states (PlayerAppNavHost holds them).
    private val loaded = mutableSetOf<String>()
    /**
     * loaded, mutex and jobs are shared by both list routes and the scanner. loaded names the
     * categories already fetched, and jobs holds one Deferred per key. The Xtream test expects a
     * category asked for by both the search and the grid to be fetched only once.
     */
    private val mutex = Mutex()
    private val jobs = mutableMapOf<String, Deferred<Unit>>()
    private val vodItems = mutableStateOf(emptyList<VodItem>())
    private val shows = mutableStateOf(emptyList<SeriesShow>())
    private val movieCategories = mutableStateOf(emptyList<String>())
    private val seriesCategories = mutableStateOf(emptyList<String>())
    /**
     * Progress rows by mediaId; the watched-toggle test seeds it before launch so the card can
     * show a resume badge.
     */
    private val status = mutableStateOf(emptyMap<String, PlaybackProgressEntity>())
    private val favoriteIds = mutableStateOf(emptySet<String>())
    private val favorites = mutableStateOf(emptyList<FavoriteEntity>())
    private val query = mutableStateOf("")
    private val selectedMovie = mutableStateOf<String?>(null)
    private val selectedShow = mutableStateOf<String?>(null)
    private val daily = mutableStateOf<VodItem?>(null)
    private val recent = mutableStateOf(emptyList<PlaybackProgressEntity>())
    /**
     * The (url, show title) pair set when an episode is played; the continue test asserts on it.
     */
    private val playing = mutableStateOf<Pair<String, String?>?>(null)
    private val relatedChain = mutableStateOf(false)

    // The activity is destroyed so no effect of its composition outlives the test.
    @After
    fun stop() {
        PlayerTestSupport.closeAll()
        provider.stop()
    }

    // Behind the licence check: the activation cache holds the provider's playlist; in Xtream mode
    // the category index is read as the start does.
    private fun activate(source: String): List<Channel> = runBlocking {
        // The playlist id and source are stored before the cache is saved under the same id "1";
        // the cache expires 30 days from now.
        graph.repository.updateCurrentPlaylistId("1")
        graph.repository.updateActiveSourceUrl(source)
        val channels = HttpPlaylistContentFetcher().fetchChannels(source)
        graph.repository.saveActivationCache(channels, Instant.now().plus(30, ChronoUnit.DAYS).toString(), null, "1")
        // Only in Xtream mode are the cached categories split into movie and series lists;
        // categories of any other type go into neither, and an M3U source leaves both lists empty.
        if (controller.isXtreamMode) {
            val categories = controller.loadCachedCategories().orEmpty()
            movieCategories.value = categories.filter { XtreamCategoryTypeLookup(controller)(it) == com.dormeno.data.XtreamCategoryType.MOVIE }
            seriesCategories.value = categories.filter { XtreamCategoryTypeLookup(controller)(it) == com.dormeno.data.XtreamCategoryType.SERIES }
        }
        // !! makes the test fail at once if the cache just saved cannot be read back.
        controller.loadCachedActivation()!!.channels
    }

    /**
     * Tries up to 100 rounds, each settling the UI and then sleeping 50 ms, so at least 5 s pass
     * before it fails with every text then on screen.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(100) {
            settle(200)
            if (condition()) return
            Thread.sleep(50)
        }
        error("$what never held; on screen: ${texts()}")
    }

    /**
     * routes adds the destinations under test; the last argument is the VOD items loaded so far,
     * read from vodItems at composition time.
     */
    private fun launch(start: String, routes: NavGraphBuilder.(NavHostController, CoroutineScope, List<VodItem>) -> Unit) {
        PlayerTestSupport.launch {
            PlayerAppTheme {
                val navController = rememberNavController().also { nav = it }
                val scope = rememberCoroutineScope()
                // The graph is rebuilt with the items loaded so far, as the shell rebuilds it.
                val loadedItems = vodItems.value
                NavHost(navController, start) {
                    routes(navController, scope, loadedItems)
                    // A bare destination lets Play navigate and its route and arguments be
                    // asserted without starting a real player.
                    composable("vod-player/{mediaId}/{url}") { Text("player") }
                }
            }
        }
    }

    /**
     * The tests pass complete = true for an M3U playlist, whose items are all known up front, and
     * false in Xtream mode, where the list route loads categories itself.
     */
    private fun NavGraphBuilder.movieRoutes(nav: NavHostController, scope: CoroutineScope, movies: List<VodItem>, complete: Boolean) {
        // The arguments are positional; each inline mutableStateOf is a fresh state that no test
        // reads.
        val movieList = MoviesRouteContent(
            complete, loaded, mutex, jobs, scope, controller, movies, null, nav, HttpXtreamInfoApi(), progress,
            graph.db.favoritesDao(), movieCategories, shows, vodItems, seriesCategories, mutableStateOf(false), status,
            favoriteIds, selectedMovie, query, daily, relatedChain, mutableStateOf(false), mutableStateOf(null), favorites,
            mutableStateOf(false),
        )
        // The detail route gets the same movies list, so a detail opens only for a mediaId that
        // the list passed in contains.
        val movieDetail = MovieDetailRouteContent(
            movies, nav, progress, SharedPreferencesLastWatchedUrlStore(graph.context),
            SharedPreferencesLastMainDestinationStore(graph.context), scope, null, HttpXtreamInfoApi(), {}, graph.db.favoritesDao(),
            daily, recent, favorites, status, favoriteIds, playing, selectedMovie, relatedChain,
        )
        // Both destinations reuse the factories built above, which are rebuilt whenever the
        // NavHost graph is.
        composable("movies") { movieList(this, it) }
        composable("vod/movie/{mediaId}") { movieDetail(this, it) }
    }

    /**
     * effectiveShows is passed as a state, so a test can seed the show list or leave it empty for
     * the route to fill.
     */
    private fun NavGraphBuilder.seriesRoutes(nav: NavHostController, scope: CoroutineScope, effectiveShows: androidx.compose.runtime.MutableState<List<SeriesShow>>, complete: Boolean) {
        val list = SeriesRouteContent(
            complete, loaded, mutex, jobs, scope, controller, nav, HttpXtreamInfoApi(), graph.db.favoritesDao(), effectiveShows,
            seriesCategories, shows, vodItems, movieCategories, mutableStateOf(false), favoriteIds, selectedShow, query, daily,
            mutableStateOf(false), mutableStateOf(null), favorites, mutableStateOf(false),
        )
        val detail = SeriesDetailRoute(
            controller, nav, progress, SharedPreferencesLastWatchedUrlStore(graph.context),
            SharedPreferencesLastMainDestinationStore(graph.context), scope, null, HttpXtreamInfoApi(), {}, graph.db.favoritesDao(),
            effectiveShows, daily, shows, recent, favorites, status, favoriteIds, playing,
        )
        composable("series") { list(this, it) }
        // The detail factory is invoked with the destination's scope as receiver and the
        // back-stack entry as argument.
        composable("vod/series/{showKey}") { with(detail) { invoke(it) } }
    }

    /**
     * The destination's route pattern, such as "vod/movie/{mediaId}", not the filled-in path.
     */
    private val route get() = nav.currentBackStackEntry?.destination?.route
    /**
     * Uri.decode passes null through, so a missing entry or argument gives null; the ids checked
     * here hold no escapes, so the second decode leaves them unchanged.
     */
    private fun arg(name: String) = Uri.decode(nav.currentBackStackEntry?.arguments?.getString(name))

    /**
     * Keeps on-screen order and drops every other text, so a title that is not shown is simply
     * missing from the list.
     */
    private fun titlesInOrder(vararg titles: String): List<String> = texts().filter { it in titles }

    @Test
    fun j12MoviesGridByCategorySortedSearchedAndOpenedM3u() {
        // For an M3U source the movies come from classifying the playlist's own channels; no
        // category fetch is involved.
        val movies = classifyVodItems(activate(base + "playlist.m3u")).filter { it.type == VodType.MOVIE }
        launch("movies") { nav, scope, _ -> movieRoutes(nav, scope, movies, complete = true) }

        // First category, playlist order; then A ~ Z and Z ~ A.
        assertEquals(listOf("Perseguição Final", "Missão no Deserto"), titlesInOrder("Perseguição Final", "Missão no Deserto", "Férias Trocadas"))
        // Sorting reorders only the open category: Missão comes before Perseguição.
        clickText("A ~ Z")
        assertEquals(listOf("Missão no Deserto", "Perseguição Final"), titlesInOrder("Perseguição Final", "Missão no Deserto"))
        // Switching to the comedy category shows only its one title.
        clickTag("vod_category_Filmes Comédia")
        assertEquals(listOf("Férias Trocadas"), titlesInOrder("Perseguição Final", "Missão no Deserto", "Férias Trocadas"))

        // A search covers every category, accents aside.
        query.value = "missao"
        // "missao" matches "Missão" once accents are ignored, and it does not match "Férias";
        // waitFor covers the recomposition after the query changes.
        waitFor("search results") { titlesInOrder("Missão no Deserto", "Férias Trocadas") == listOf("Missão no Deserto") }

        clickText("Missão no Deserto")
        assertEquals("vod/movie/{mediaId}", route)
        // An M3U movie's mediaId is its url, here the .mkv entry for 202.
        assertEquals(base + "movie/demo/demo123/202.mkv", arg("mediaId"))
        waitFor("details") { hasText("Uma equipe atravessa o deserto.") }
    }

    @Test
    fun j12MoviesLoadPerCategoryAndSearchEveryFolderXtream() {
        activate(base + "get.php?username=demo&password=demo123&type=m3u_plus&output=ts")
        launch("movies") { nav, scope, items -> movieRoutes(nav, scope, items.filter { it.type == VodType.MOVIE }, complete = false) }

        waitFor("first category") { hasText("Perseguição Final") && hasText("Missão no Deserto") }
        // At start only the first category's streams are loaded, so the comedy title is absent
        // until the search asks for every folder.
        assertTrue("Férias Trocadas" !in texts())
        query.value = "ferias"
        waitFor("search over every folder") { hasText("Férias Trocadas") && !hasText("Perseguição Final") }
        // Each folder was fetched once, though the search and the category asked for it.
        waitFor("generic scan") { provider.requestedPaths.count { "get_vod_streams" in it } == 2 }
        // Of the two get_vod_streams requests, exactly one names that category, so the search
        // reused the grid's fetch.
        assertEquals(1, provider.requestedPaths.count { "get_vod_streams&category_id=20" in it })
    }

    @Test
    fun j13MovieDetailsShowFactsProgressAndPlayAndFavourite() {
        activate(base + "get.php?username=demo&password=demo123&type=m3u_plus&output=ts")
        // Loads the action category's channels directly through the controller, so the detail
        // route is given the items without the list loading them.
        val movies = runBlocking { classifyVodItems(controller.loadChannelsOfCategory("Filmes Ação")) }
        val movie = movies.first { it.title == "Perseguição Final" }
        // 1_800_000 ms of 6_300_000 ms is 30 of 105 minutes, the running time the details must
        // show, and enough for a progress bar.
        runBlocking { progress.saveProgress(movie.mediaId, 1_800_000, 6_300_000, "movie") }
        launch("movies") { nav, scope, _ -> movieRoutes(nav, scope, movies, complete = false) }
        // Navigating from the list leaves "movies" below the detail on the back stack.
        nav.navigate("vod/movie/${Uri.encode(movie.mediaId)}")

        waitFor("facts from get_vod_info") { hasText("Um agente corre contra o tempo.") && hasText("105 min") }
        assertTrue(hasText("Perseguição Final") && hasText("Missão no Deserto"))
        waitFor("progress bar") { nodeWithTag("detail_progress_bar") != null }

        clickTag("detail_my_list_button")
        // The favourite is checked in the database under FAVORITES_PROFILE_ID, not only on screen.
        waitFor("favourite stored") { runBlocking { graph.db.favoritesDao().getFavorites(FAVORITES_PROFILE_ID) }.any { it.mediaId == movie.mediaId } }
        clickTag("play_button")
        assertEquals("vod-player/{mediaId}/{url}", route)
        assertEquals(movie.url, arg("url"))
        fun row() = runBlocking { graph.db.playbackProgressDao().getEntry(movie.mediaId) }!!
        waitFor("opened movie recorded") { row().title == "Perseguição Final" }
        // Opening the movie records its title, type and category, while the earlier 1_800_000 ms
        // position stays unchanged.
        assertEquals(listOf("movie", "Filmes Ação", "1800000"), listOf(row().type, row().category, row().positionMs.toString()))
    }

    @Test
    fun j14SeriesOfACategoryLoadAndOpenXtream() {
        activate(base + "get.php?username=demo&password=demo123&type=m3u_plus&output=ts")
        // The test's shows state starts empty, so any show that appears comes from the route's own
        // loading in Xtream mode.
        launch("series") { nav, scope, _ -> seriesRoutes(nav, scope, shows, complete = false) }

        waitFor("shows of the category") { hasText("Cidade Oculta") }
        clickText("Cidade Oculta")
        // An Xtream show's key is built from its series id, as "xtream-series:301".
        assertEquals("xtream-series:301", arg("showKey"))
        // The show's seasons come from get_series_info when it opens.
        waitFor("seasons") { hasText("Temporada 2") && hasText("Chegada") && hasText("Segredos de uma cidade pequena.") }
    }

    @Test
    fun j15ContinueResumesTheEpisodeInProgressAndEpisodesOpenThePlayerM3u() {
        val items = classifyVodItems(activate(base + "playlist.m3u"))
        // For M3U the show list is grouped from the playlist's series items and passed in already
        // complete.
        val effective = mutableStateOf(groupSeriesShows(items.filter { it.type == VodType.SERIES }))
        val show = effective.value.single()
        val second = base + "series/demo/demo123/3012.mp4"
        // Episode S01E02 is 600_000 ms of 2_700_000 ms in, which is 10 of 45 minutes, so the
        // detail offers to continue it.
        runBlocking { progress.saveProgress(second, 600_000, 2_700_000, "series") }
        launch("series") { nav, scope, _ -> seriesRoutes(nav, scope, effective, complete = true) }

        clickText("Cidade Oculta")
        assertEquals(show.key, arg("showKey"))
        waitFor("episode in progress") { hasText("Continuar assistindo ·") && hasText("Cidade Oculta S01E02") }
        clickText("Continuar assistindo")
        assertEquals(second, arg("url"))
        // Continuing records the episode's url and the show title in playing.
        assertEquals(second to "Cidade Oculta", playing.value)

        // Back on the show's detail, the second season is opened and its episode is played
        // directly.
        nav.popBackStack()
        settle()
        clickText("Temporada 2")
        clickText("Cidade Oculta S02E01")
        // S02E01's url in the playlist ends in .mkv.
        assertEquals(base + "series/demo/demo123/3021.mkv", arg("url"))
        fun saved() = runBlocking { graph.db.playbackProgressDao().getEntry(base + "series/demo/demo123/3021.mkv") }
        waitFor("episode recorded") { saved() != null }
        // The recorded row links the episode to its show key with episode number 1, its number
        // within season 2.
        assertEquals(listOf("series", show.key, "1"), listOf(saved()!!.type, saved()!!.showKey, saved()!!.episodeNumber.toString()))
    }

    @Test
    fun j20WatchedToggleMarksAndUnmarksAndTheCardFollows() {
        val movies = classifyVodItems(activate(base + "playlist.m3u")).filter { it.type == VodType.MOVIE }
        val movie = movies.first()
        // 600_000 ms of 6_300_000 ms is a partly watched movie, so its card shows the resume
        // badge.
        runBlocking { progress.saveProgress(movie.mediaId, 600_000, 6_300_000, "movie") }
        // The status is loaded before launch because the list reads the badge state from it, not
        // from the database.
        status.value = runBlocking { progress.getStatusFor(movies.map { it.mediaId }) }
        launch("movies") { nav, scope, _ -> movieRoutes(nav, scope, movies, complete = true) }
        fun watched() = runBlocking { graph.db.playbackProgressDao().getEntry(movie.mediaId) }!!.watched

        assertTrue(nodeWithTag("vod_resume_badge_${movie.mediaId}") != null)
        clickTag("vod_watched_toggle_${movie.mediaId}")
        waitFor("marked") { watched() && nodeWithTag("vod_resume_badge_${movie.mediaId}") == null }
        // Marking the movie watched keeps its saved position of 600_000 ms.
        assertEquals(600_000L, runBlocking { progress.getProgress(movie.mediaId) })

        clickText(movie.title)
        waitFor("check on the details") { nodeWithTag("detail_watched_check") != null }
        // The detail's watch button toggles the same flag back, which removes the check.
        clickTag("detail_watch_button")
        waitFor("unmarked") { !watched() && nodeWithTag("detail_watched_check") == null }
    }

    // J13 and J14: navigation has already decoded the route argument once, so a movie url or a
    // series key holding an escape ("%20", "%") still finds its item.
    @Test
    fun detailsOpenForAMovieUrlAndASeriesKeyHoldingAnEscape() {
        val items = classifyVodItems(activate(base + "playlist.m3u"))
        // Both the id and the url get "?t=a%20b" appended; Uri.encode turns the "%" into "%25",
        // and navigation decodes it once, so the detail sees the id with "%20" intact.
        val movie = items.first { it.title == "Missão no Deserto" }.let { it.copy(mediaId = it.url + "?t=a%20b", url = it.url + "?t=a%20b") }
        // The show key gets " 100%", a space and a lone "%", which reach the detail unchanged for
        // the same reason.
        val show = groupSeriesShows(items.filter { it.type == VodType.SERIES }).single().let { it.copy(key = it.key + " 100%") }
        // One graph holds both route sets, so a movie detail and a series detail can be opened in
        // turn.
        launch("movies") { nav, scope, _ ->
            movieRoutes(nav, scope, listOf(movie), complete = true)
            seriesRoutes(nav, scope, mutableStateOf(listOf(show)), complete = true)
        }
        nav.navigate("vod/movie/${Uri.encode(movie.mediaId)}")
        waitFor("movie details") { hasText("Uma equipe atravessa o deserto.") }
        nav.navigate("vod/series/${Uri.encode(show.key)}")
        waitFor("series details") { hasText("Cidade Oculta S01E01") }
    }

    // J12: a scan of the generic categories cancelled as the screen leaves marks none of them
    // scanned and is not done, so the next load scans them.
    @Test
    fun j12ACancelledGenericScanIsTakenUpByTheNextLoad() {
        activate(base + "get.php?username=demo&password=demo123&type=m3u_plus&output=ts")
        val done = mutableStateOf(false)
        // The scanner gets the current movie and series categories plus two generic ones, and
        // shares loaded and the VOD states with the routes.
        val scan = VodCategoryScanner(
            VodCategoryClassification(movieCategories.value, seriesCategories.value, listOf("Notícias", "Esportes")),
            loaded, controller, vodItems, movieCategories, seriesCategories, done,
        )
        runBlocking {
            // ATOMIC lets the coroutine start running scan even though cancel follows at once;
            // with the default start it would be cancelled before its body ran.
            val job = launch(start = CoroutineStart.ATOMIC) { scan() }
            job.cancel()
            job.join()
        }
        // The cancelled scan sets neither done nor any generic category as loaded.
        assertEquals(listOf(false, false), listOf(done.value, "Esportes" in loaded))
        // A second, uncancelled run scans both generic categories and sets done.
        runBlocking { scan() }
        assertTrue(done.value && loaded.containsAll(listOf("Notícias", "Esportes")))
    }
}
