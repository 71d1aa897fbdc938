/*
 * Builds the app's one navigation graph and connects each screen route to a shared set of stores,
 * repositories, controllers and Compose state holders. NavHostContent receives all of these when
 * it is constructed. When it is invoked during composition, it registers each route string with a
 * route object that takes only the subset it needs. As a result, one MutableState instance, such
 * as the selected channel URL or the adult-content unlock flag, is handed to several screens and
 * is the same object in each. The graph opens on "activation" with every transition turned off. A
 * full-screen spinner sits over the graph while the shared activation-transition flag is true.
 */
package com.dormeno

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument
import com.dormeno.cast.DeviceType
import com.dormeno.data.AppVersionApi
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.LastChannelCategoryStore
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.data.PlayerZoomMode
import com.dormeno.data.PlayerZoomPreferenceStore
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ContinueTab
import com.dormeno.player.ExoChannelPreviewPlayer
import com.dormeno.player.GoogleCastController
import com.dormeno.player.PipMediaHandlers
import com.dormeno.player.PipMediaState
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.PlaylistLockReason
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Owns every dependency the routes are built from, and passes each route its own slice.
 * Constructor parameters come in two kinds. Plain values such as channelsCatalogLoading,
 * liveChannels, allChannelsLoading, effectiveMovieItems, vodCatalogComplete, playerZoomMode and
 * isInPictureInPictureMode are fixed for the life of this instance, so a route only sees a new
 * value if a new NavHostContent is built. The MutableState, SnapshotStateList, Mutex and mutable
 * collection parameters are shared objects, so a write through one route's handle is visible to
 * every other route that was handed the same holder.
 */
internal class NavHostContent(
    private val navController: NavHostController,
    private val activationFlowController: ActivationFlowController,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val lastChannelCategoryStore: LastChannelCategoryStore,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val coroutineScope: CoroutineScope,
    private val progressRepository: PlaybackProgressRepository,
    private val castController: GoogleCastController,
    private val xtreamInfoApi: HttpXtreamInfoApi,
    private val channelsCatalogLoading: Boolean,
    private val liveChannels: List<Channel>,
    private val orderedAllChannelsState: State<List<Channel>>,
    private val deviceType: DeviceType,
    private val allChannelsLoading: Boolean,
    private val favoritesDao: FavoritesDao,
    private val previewPlayer: ExoChannelPreviewPlayer?,
    private val previewSurface: @Composable (Modifier) -> Unit,
    private val channelCategoryLoadMutex: Mutex,
    private val channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val effectiveMovieItems: List<VodItem>,
    private val vodCatalogComplete: Boolean,
    private val loadedVodCategories: MutableSet<String>,
    private val vodCategoryLoadMutex: Mutex,
    private val vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val openTrailer: (String) -> Unit,
    private val currentBackStackEntryState: State<NavBackStackEntry?>,
    private val playerZoomMode: PlayerZoomMode,
    private val isInPictureInPictureMode: Boolean,
    private val onPipMediaStateChanged: (PipMediaState) -> Unit,
    private val registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
    private val playerZoomPreferenceStore: PlayerZoomPreferenceStore,
    private val appVersionApi: AppVersionApi,
    private val channelsState: MutableState<List<Channel>>,
    private val fullChannelsLoadedState: MutableState<Boolean>,
    private val continueInitialTabState: MutableState<ContinueTab>,
    private val isTransitioningFromActivationState: MutableState<Boolean>,
    private val expiresAtState: MutableState<String?>,
    private val playlistExpiresAtState: MutableState<String?>,
    private val playlistLockReasonState: MutableState<PlaylistLockReason?>,
    private val macAddressState: MutableState<String?>,
    private val directOpenSettledState: MutableState<Boolean>,
    private val favoriteChannelsFromDbState: MutableState<List<Channel>>,
    private val categoryChannelsState: MutableState<List<Channel>>,
    private val channelSurfSourceCategoryState: MutableState<String?>,
    private val selectedChannelUrlState: MutableState<String?>,
    private val unlockedAdultContentState: MutableState<Boolean>,
    private val pendingAdultContentActionState: MutableState<(() -> Unit)?>,
    private val voiceSearchKeyboardRequestIdState: MutableState<Int>,
    private val voiceSearchBlockingState: MutableState<Boolean>,
    private val channelsVoiceSearchQueryState: MutableState<String>,
    private val selectedMovieMediaIdState: MutableState<String?>,
    private val moviesSearchQueryState: MutableState<String>,
    private val selectedSeriesShowKeyState: MutableState<String?>,
    private val seriesSearchQueryState: MutableState<String>,
    private val recentProgressState: MutableState<List<PlaybackProgressEntity>>,
    private val vodCategoryItemsState: MutableState<List<VodItem>>,
    private val fetchedVodChannelsByUrlState: MutableState<Map<String, Channel>>,
    private val loadedCategories: SnapshotStateList<String>,
    private val bootstrapCategoriesState: MutableState<List<String>>,
    private val unresolvedChannelState: MutableState<Channel?>,
    private val inMovieRelatedChainState: MutableState<Boolean>,
    private val xtreamSeriesShowsState: MutableState<List<SeriesShow>>,
    private val railVoiceFocusRequester: FocusRequester,
    private val favoriteMediaIdsState: MutableState<Set<String>>,
    private val previewFailedState: MutableState<Boolean>,
    private val lastWatchedChannelUrlResolvedState: MutableState<Boolean>,
    private val programmesByChannelUrlState: MutableState<Map<String, List<Programme>>>,
    private val lastBrowsedChannelCategoryState: MutableState<String?>,
    private val favoriteEntitiesState: MutableState<List<FavoriteEntity>>,
    private val unavailableCategories: SnapshotStateList<String>,
    private val effectiveSeriesShowsState: MutableState<List<SeriesShow>>,
    private val vodMovieCategoriesState: MutableState<List<String>>,
    private val vodSeriesCategoriesState: MutableState<List<String>>,
    private val vodGenericScanDoneState: MutableState<Boolean>,
    private val vodStatusByMediaIdState: MutableState<Map<String, PlaybackProgressEntity>>,
    private val selectedDailyVodItemState: MutableState<VodItem?>,
    private val currentVodPlaybackTitleState: MutableState<Pair<String, String?>?>,
    private val channelSurfHighlightUrlState: MutableState<String?>,
    private val channelSurfCarouselVisibleState: MutableState<Boolean>,
    private val channelSurfHideJobState: MutableState<Job?>,
    private val zoomModeState: MutableState<PlayerZoomMode>,
    private val autoStartUpdateDownloadState: MutableState<Boolean>,
) {
    // The operator form lets callers write NavHostContent(...)() inside composition. Because it is
    // @Composable, it must be called from a composable context, and it re-reads the state it
    // touches on each recomposition.
    @Composable
    operator fun invoke() {
        // The outer Box stacks its children in declaration order. This lets the transition overlay
        // declared after the NavHost draw above whatever route is showing.
        Box(modifier = Modifier.fillMaxSize()) {
            // Every fresh graph starts at "activation", whatever destination was last used. All
            // four transition lambdas return None, so both push and pop switch screens instantly.
            // Changing only one of them would animate just that direction, for example only
            // forward navigation.
            NavHost(
                navController = navController,
                startDestination = "activation",
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None },
            ) {
                // A route with no arguments. Navigating to the plain string "activation" matches
                // it exactly.
                composable("activation") {
                    // The route object is built with the channel, expiry, lock-reason, MAC and
                    // direct-open holders, then invoked with the composable's AnimatedContentScope
                    // (this) and the NavBackStackEntry (it). Eleven of the eighteen routes here
                    // use this two-argument form. The isTransitioningFromActivation holder passed
                    // here is the same one the overlay at the bottom of invoke reads. The
                    // continueInitialTab holder is the same one the "continue" route receives.
                    ActivationNavContent(
                        activationFlowController = activationFlowController,
                        lastMainDestinationStore = lastMainDestinationStore,
                        navController = navController,
                        channels = channelsState,
                        fullChannelsLoaded = fullChannelsLoadedState,
                        continueInitialTab = continueInitialTabState,
                        isTransitioningFromActivation = isTransitioningFromActivationState,
                        expiresAt = expiresAtState,
                        playlistExpiresAt = playlistExpiresAtState,
                        playlistLockReason = playlistLockReasonState,
                        macAddress = macAddressState,
                        directOpenSettled = directOpenSettledState,
                    )(this, it)
                }
                // Home screen route, with no path arguments.
                composable("home") {
                    // Gets the same categoryChannels, selectedChannelUrl,
                    // channelSurfSourceCategory, unlockedAdultContent and
                    // pendingAdultContentAction holders as the continue, channels and favorites
                    // routes. A value left in any of them here is what those screens find when
                    // they open. pendingAdultContentAction holds either a function or null.
                    HomeRouteContent(
                        lastChannelCategoryStore = lastChannelCategoryStore,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        progressRepository = progressRepository,
                        castController = castController,
                        navController = navController,
                        favoriteChannelsFromDb = favoriteChannelsFromDbState,
                        categoryChannels = categoryChannelsState,
                        channelSurfSourceCategory = channelSurfSourceCategoryState,
                        selectedChannelUrl = selectedChannelUrlState,
                        unlockedAdultContent = unlockedAdultContentState,
                        pendingAdultContentAction = pendingAdultContentActionState,
                    )(this, it)
                }
                // Voice search route, with no path arguments.
                composable("voice-search") {
                    // Called directly, with the back stack entry passed as a named parameter,
                    // instead of the (this, it) invocation. Its three query holders are the same
                    // objects the channels route (channelsVoiceSearchQuery), movies route
                    // (moviesSearchQueryState) and series route (seriesSearchQueryState) receive.
                    // voiceSearchBlocking is shared with those three routes as well.
                    VoiceSearchRoute(
                        navBackStackEntry = it,
                        navController = navController,
                        voiceSearchKeyboardRequestId = voiceSearchKeyboardRequestIdState,
                        voiceSearchBlocking = voiceSearchBlockingState,
                        channelsVoiceSearchQuery = channelsVoiceSearchQueryState,
                        selectedMovieMediaId = selectedMovieMediaIdState,
                        moviesSearchQuery = moviesSearchQueryState,
                        selectedSeriesShowKey = selectedSeriesShowKeyState,
                        seriesSearchQuery = seriesSearchQueryState,
                    )
                }
                // "Continue" screen route, with no path arguments.
                composable("continue") {
                    // Combines live and VOD inputs. recentProgress is shared with both detail
                    // routes, vodCategoryItems with movies and series, fetchedVodChannelsByUrl
                    // with favorites, and loadedCategories and bootstrapCategories with channels
                    // and favorites. The ContinueTab value comes from the same continueInitialTab
                    // holder the activation route was handed. xtreamSeriesShows and
                    // selectedSeriesShowKey are the same holders the series route uses.
                    ContinueSectionContent(
                        progressRepository = progressRepository,
                        activationFlowController = activationFlowController,
                        xtreamInfoApi = xtreamInfoApi,
                        recentProgress = recentProgressState,
                        categoryChannels = categoryChannelsState,
                        vodCategoryItems = vodCategoryItemsState,
                        fetchedVodChannelsByUrl = fetchedVodChannelsByUrlState,
                        castController = castController,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        lastChannelCategoryStore = lastChannelCategoryStore,
                        navController = navController,
                        selectedChannelUrl = selectedChannelUrlState,
                        channelSurfSourceCategory = channelSurfSourceCategoryState,
                        loadedCategories = loadedCategories,
                        bootstrapCategories = bootstrapCategoriesState,
                        unresolvedChannel = unresolvedChannelState,
                        unlockedAdultContent = unlockedAdultContentState,
                        pendingAdultContentAction = pendingAdultContentActionState,
                        selectedMovieMediaId = selectedMovieMediaIdState,
                        inMovieRelatedChain = inMovieRelatedChainState,
                        xtreamSeriesShows = xtreamSeriesShowsState,
                        selectedSeriesShowKey = selectedSeriesShowKeyState,
                        continueInitialTab = continueInitialTabState,
                        railVoiceFocusRequester = railVoiceFocusRequester,
                    )(this, it)
                }
                // The channels route, which receives the most dependencies of any route in the
                // graph.
                composable("channels") {
                    // Only this route gets channelsCatalogLoading, liveChannels,
                    // allChannelsLoading, previewSurface, the channel-category Mutex with its
                    // String-keyed Deferred map, unavailableCategories, programmesByChannelUrl,
                    // previewFailed, lastWatchedChannelUrlResolved and lastBrowsedChannelCategory.
                    // The mutex and job map are constructor parameters of this class, not values
                    // created in the route, so they outlive the route's own composition.
                    // previewPlayer and orderedAllChannels are the same objects the live player
                    // route receives. Because previewPlayer is nullable, the route must handle a
                    // missing player.
                    ChannelsRouteComposable(
                        channelsCatalogLoading = channelsCatalogLoading,
                        liveChannels = liveChannels,
                        deviceType = deviceType,
                        allChannelsLoading = allChannelsLoading,
                        lastChannelCategoryStore = lastChannelCategoryStore,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        progressRepository = progressRepository,
                        castController = castController,
                        navController = navController,
                        favoritesDao = favoritesDao,
                        previewPlayer = previewPlayer,
                        previewSurface = previewSurface,
                        activationFlowController = activationFlowController,
                        channelCategoryLoadMutex = channelCategoryLoadMutex,
                        channelCategoryLoadJobs = channelCategoryLoadJobs,
                        channelsVoiceSearchQuery = channelsVoiceSearchQueryState,
                        bootstrapCategories = bootstrapCategoriesState,
                        categoryChannels = categoryChannelsState,
                        orderedAllChannels = orderedAllChannelsState,
                        favoriteMediaIds = favoriteMediaIdsState,
                        previewFailed = previewFailedState,
                        selectedChannelUrl = selectedChannelUrlState,
                        channelSurfSourceCategory = channelSurfSourceCategoryState,
                        lastWatchedChannelUrlResolved = lastWatchedChannelUrlResolvedState,
                        unresolvedChannel = unresolvedChannelState,
                        programmesByChannelUrl = programmesByChannelUrlState,
                        voiceSearchBlocking = voiceSearchBlockingState,
                        lastBrowsedChannelCategory = lastBrowsedChannelCategoryState,
                        unlockedAdultContent = unlockedAdultContentState,
                        pendingAdultContentAction = pendingAdultContentActionState,
                        favoriteEntities = favoriteEntitiesState,
                        railVoiceFocusRequester = railVoiceFocusRequester,
                        loadedCategories = loadedCategories,
                        unavailableCategories = unavailableCategories,
                    )(this, it)
                }
                // Favorites route, with no path arguments.
                composable("favorites") {
                    // Receives both the DAO and the favoriteEntities and favoriteMediaIds holders
                    // that the channels, movies, series and detail routes also get, so every route
                    // reads favorites from the same lists. effectiveMovieItems arrives as a plain
                    // list fixed for this instance, while effectiveSeriesShows is a shared
                    // MutableState. fetchedVodChannelsByUrl is the same map the continue route
                    // holds.
                    FavoritesNavContent(
                        effectiveMovieItems = effectiveMovieItems,
                        activationFlowController = activationFlowController,
                        xtreamInfoApi = xtreamInfoApi,
                        favoriteChannelsFromDb = favoriteChannelsFromDbState,
                        categoryChannels = categoryChannelsState,
                        favoriteMediaIds = favoriteMediaIdsState,
                        favoriteEntities = favoriteEntitiesState,
                        castController = castController,
                        lastChannelCategoryStore = lastChannelCategoryStore,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        selectedChannelUrl = selectedChannelUrlState,
                        progressRepository = progressRepository,
                        channelSurfSourceCategory = channelSurfSourceCategoryState,
                        loadedCategories = loadedCategories,
                        navController = navController,
                        bootstrapCategories = bootstrapCategoriesState,
                        unresolvedChannel = unresolvedChannelState,
                        unlockedAdultContent = unlockedAdultContentState,
                        pendingAdultContentAction = pendingAdultContentActionState,
                        favoritesDao = favoritesDao,
                        fetchedVodChannelsByUrl = fetchedVodChannelsByUrlState,
                        selectedMovieMediaId = selectedMovieMediaIdState,
                        inMovieRelatedChain = inMovieRelatedChainState,
                        effectiveSeriesShows = effectiveSeriesShowsState,
                        selectedSeriesShowKey = selectedSeriesShowKeyState,
                        railVoiceFocusRequester = railVoiceFocusRequester,
                    )(this, it)
                }
                // Movies browsing route, with no path arguments.
                composable("movies") {
                    // vodCatalogComplete, loadedVodCategories, vodCategoryLoadMutex and
                    // vodCategoryLoadJobs are the very objects passed to the series route, so
                    // entries either route adds to the loaded set or the job map are visible to
                    // the other. The route also receives the series category list,
                    // xtreamSeriesShows and vodGenericScanDone, alongside its own movie
                    // categories.
                    MoviesRouteContent(
                        vodCatalogComplete = vodCatalogComplete,
                        loadedVodCategories = loadedVodCategories,
                        vodCategoryLoadMutex = vodCategoryLoadMutex,
                        vodCategoryLoadJobs = vodCategoryLoadJobs,
                        coroutineScope = coroutineScope,
                        activationFlowController = activationFlowController,
                        effectiveMovieItems = effectiveMovieItems,
                        castController = castController,
                        navController = navController,
                        xtreamInfoApi = xtreamInfoApi,
                        progressRepository = progressRepository,
                        favoritesDao = favoritesDao,
                        vodMovieCategoriesState = vodMovieCategoriesState,
                        xtreamSeriesShowsState = xtreamSeriesShowsState,
                        vodCategoryItemsState = vodCategoryItemsState,
                        vodSeriesCategoriesState = vodSeriesCategoriesState,
                        vodGenericScanDoneState = vodGenericScanDoneState,
                        vodStatusByMediaIdState = vodStatusByMediaIdState,
                        favoriteMediaIdsState = favoriteMediaIdsState,
                        selectedMovieMediaIdState = selectedMovieMediaIdState,
                        moviesSearchQueryState = moviesSearchQueryState,
                        selectedDailyVodItemState = selectedDailyVodItemState,
                        inMovieRelatedChainState = inMovieRelatedChainState,
                        unlockedAdultContentState = unlockedAdultContentState,
                        pendingAdultContentActionState = pendingAdultContentActionState,
                        favoriteEntitiesState = favoriteEntitiesState,
                        voiceSearchBlockingState = voiceSearchBlockingState,
                    )(this, it)
                }
                // Series browsing route, with no path arguments.
                composable("series") {
                    // Mirrors the movies route. It takes the same VOD load mutex, job map,
                    // loaded-category set and catalog flag, plus the movie category list and
                    // vodGenericScanDone. effectiveSeriesShowsState is the same holder given to
                    // favorites, series detail and the VOD player.
                    SeriesRouteContent(
                        vodCatalogComplete = vodCatalogComplete,
                        loadedVodCategories = loadedVodCategories,
                        vodCategoryLoadMutex = vodCategoryLoadMutex,
                        vodCategoryLoadJobs = vodCategoryLoadJobs,
                        coroutineScope = coroutineScope,
                        activationFlowController = activationFlowController,
                        navController = navController,
                        xtreamInfoApi = xtreamInfoApi,
                        favoritesDao = favoritesDao,
                        effectiveSeriesShowsState = effectiveSeriesShowsState,
                        vodSeriesCategoriesState = vodSeriesCategoriesState,
                        xtreamSeriesShowsState = xtreamSeriesShowsState,
                        vodCategoryItemsState = vodCategoryItemsState,
                        vodMovieCategoriesState = vodMovieCategoriesState,
                        vodGenericScanDoneState = vodGenericScanDoneState,
                        favoriteMediaIdsState = favoriteMediaIdsState,
                        selectedSeriesShowKeyState = selectedSeriesShowKeyState,
                        seriesSearchQueryState = seriesSearchQueryState,
                        selectedDailyVodItemState = selectedDailyVodItemState,
                        unlockedAdultContentState = unlockedAdultContentState,
                        pendingAdultContentActionState = pendingAdultContentActionState,
                        favoriteEntitiesState = favoriteEntitiesState,
                        voiceSearchBlockingState = voiceSearchBlockingState,
                    )(this, it)
                }
                // The mediaId segment is declared as a string argument. Navigation places it in
                // the back stack entry's arguments, and the detail object receives only the entry,
                // not the id itself. A route like "vod/movie/42" matches with mediaId "42". A
                // route with no segment after "vod/movie/" does not match this destination.
                composable(
                    route = "vod/movie/{mediaId}",
                    arguments = listOf(navArgument("mediaId") { type = NavType.StringType }),
                ) { backStackEntry ->
                    MovieDetailRouteContent(
                        effectiveMovieItems = effectiveMovieItems,
                        navController = navController,
                        progressRepository = progressRepository,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        castController = castController,
                        xtreamInfoApi = xtreamInfoApi,
                        openTrailer = openTrailer,
                        favoritesDao = favoritesDao,
                        selectedDailyVodItemState = selectedDailyVodItemState,
                        recentProgressState = recentProgressState,
                        favoriteEntitiesState = favoriteEntitiesState,
                        vodStatusByMediaIdState = vodStatusByMediaIdState,
                        favoriteMediaIdsState = favoriteMediaIdsState,
                        currentVodPlaybackTitleState = currentVodPlaybackTitleState,
                        selectedMovieMediaIdState = selectedMovieMediaIdState,
                        inMovieRelatedChainState = inMovieRelatedChainState,
                    )(this, backStackEntry)
                }
                // Same pattern as the movie detail route, keyed by showKey instead of mediaId. The
                // key reaches the detail code only through backStackEntry.
                composable(
                    route = "vod/series/{showKey}",
                    arguments = listOf(navArgument("showKey") { type = NavType.StringType }),
                ) { backStackEntry ->
                    val scope = this
                    // Inside the with block, this refers to the SeriesDetailRoute, so the
                    // composable's scope is saved beforehand as scope. Calling
                    // scope.invoke(backStackEntry) within the block needs an invoke that takes
                    // that scope as its receiver. The with call puts the route object in scope so
                    // that invoke can be resolved. Replacing scope with this would point at the
                    // wrong object.
                    with(
                        SeriesDetailRoute(
                            activationFlowController = activationFlowController,
                            navController = navController,
                            progressRepository = progressRepository,
                            lastWatchedUrlStore = lastWatchedUrlStore,
                            lastMainDestinationStore = lastMainDestinationStore,
                            coroutineScope = coroutineScope,
                            castController = castController,
                            xtreamInfoApi = xtreamInfoApi,
                            openTrailer = openTrailer,
                            favoritesDao = favoritesDao,
                            effectiveSeriesShows = effectiveSeriesShowsState,
                            selectedDailyVodItem = selectedDailyVodItemState,
                            xtreamSeriesShows = xtreamSeriesShowsState,
                            recentProgress = recentProgressState,
                            favoriteEntities = favoriteEntitiesState,
                            vodStatusByMediaId = vodStatusByMediaIdState,
                            favoriteMediaIds = favoriteMediaIdsState,
                            currentVodPlaybackTitle = currentVodPlaybackTitleState,
                        ),
                    ) { scope.invoke(backStackEntry) }
                }
                // Live player route with the stream URL as a single path segment. Navigation path
                // arguments cannot span '/', so a raw URL would not match {url}, and the value
                // placed here has to be encoded.
                composable(
                    route = "player/{url}",
                    arguments = listOf(navArgument("url") { type = NavType.StringType }),
                ) { backStackEntry ->
                    LivePlayerRouteContent(
                        previewPlayer = previewPlayer,
                        orderedAllChannels = orderedAllChannelsState,
                        activationFlowController = activationFlowController,
                        coroutineScope = coroutineScope,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        progressRepository = progressRepository,
                        navController = navController,
                        currentBackStackEntry = currentBackStackEntryState,
                        categoryChannels = categoryChannelsState,
                        channelSurfSourceCategory = channelSurfSourceCategoryState,
                        channelSurfHighlightUrl = channelSurfHighlightUrlState,
                        channelSurfCarouselVisible = channelSurfCarouselVisibleState,
                        channelSurfHideJob = channelSurfHideJobState,
                        selectedChannelUrl = selectedChannelUrlState,
                        playerZoomMode = playerZoomMode,
                        isInPictureInPictureMode = isInPictureInPictureMode,
                        onPipMediaStateChanged = onPipMediaStateChanged,
                        registerPipMediaHandlers = registerPipMediaHandlers,
                        deviceType = deviceType,
                        playerZoomPreferenceStore = playerZoomPreferenceStore,
                        zoomMode = zoomModeState,
                    )(this, backStackEntry)
                }
                // Two string path arguments. Both segments must be present for a match, and the
                // url segment has the same encoding requirement as the live player's. For example,
                // "vod-player/42/<encoded url>" fills mediaId with "42".
                composable(
                    route = "vod-player/{mediaId}/{url}",
                    arguments = listOf(
                        navArgument("mediaId") { type = NavType.StringType },
                        navArgument("url") { type = NavType.StringType },
                    ),
                ) { backStackEntry ->
                    VodPlayerRouteContent(
                        deviceType = deviceType,
                        navController = navController,
                        playerZoomPreferenceStore = playerZoomPreferenceStore,
                        progressRepository = progressRepository,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        coroutineScope = coroutineScope,
                        playerZoomMode = playerZoomMode,
                        isInPictureInPictureMode = isInPictureInPictureMode,
                        onPipMediaStateChanged = onPipMediaStateChanged,
                        registerPipMediaHandlers = registerPipMediaHandlers,
                        currentVodPlaybackTitle = currentVodPlaybackTitleState,
                        effectiveSeriesShows = effectiveSeriesShowsState,
                        zoomMode = zoomModeState,
                    )(this, backStackEntry)
                }
                // The trailer route receives only navController. The videoId argument therefore
                // reaches it solely through the back stack entry passed as the second invocation
                // argument.
                composable(
                    route = "youtube-trailer/{videoId}",
                    arguments = listOf(navArgument("videoId") { type = NavType.StringType }),
                ) { backStackEntry ->
                    TrailerRouteContent(navController = navController)(this, backStackEntry)
                }
                // Called directly with no back stack entry and no (this, it) invocation. It needs
                // only navigation, the shared rail focus requester and the device type.
                composable("settings") {
                    SettingsRoute(
                        navController = navController,
                        railVoiceFocusRequester = railVoiceFocusRequester,
                        deviceType = deviceType,
                    )
                }
                // Receives favoritesDao and progressRepository along with macAddressState and
                // playlistExpiresAtState. The last two are the same holders the activation,
                // app-info and playlist-expired routes read, so a value written here is what those
                // screens find.
                composable("settings/playlist") {
                    ChangePlaylistRoute(
                        railVoiceFocusRequester = railVoiceFocusRequester,
                        activationFlowController = activationFlowController,
                        favoritesDao = favoritesDao,
                        progressRepository = progressRepository,
                        macAddressState = macAddressState,
                        playlistExpiresAtState = playlistExpiresAtState,
                    )
                }
                // Takes the same playlist-lock holder that the activation route receives as
                // playlistLockReason, passed here under the name lockReasonState. Unlike the
                // "settings/playlist" route, it gets no railVoiceFocusRequester.
                composable("playlist-expired") {
                    LockedChangePlaylistRoute(
                        macAddressState = macAddressState,
                        activationFlowController = activationFlowController,
                        lockReasonState = playlistLockReasonState,
                        playlistExpiresAtState = playlistExpiresAtState,
                        favoritesDao = favoritesDao,
                        progressRepository = progressRepository,
                    )
                }
                // expiresAtState is shared only with the activation route. It is a separate holder
                // from playlistExpiresAtState, so the two expiry values can differ.
                composable("settings/app-info") {
                    AppInfoRoute(
                        activationFlowController = activationFlowController,
                        expiresAtState = expiresAtState,
                        macAddressState = macAddressState,
                    )
                }
                // autoStartUpdateDownload is handed to no other route. This is the only
                // direct-call route besides voice search that also receives its back stack entry.
                composable("settings/updates") {
                    CheckUpdatesRoute(
                        navBackStackEntry = it,
                        appVersionApi = appVersionApi,
                        autoStartUpdateDownload = autoStartUpdateDownloadState,
                        railVoiceFocusRequester = railVoiceFocusRequester,
                    )
                }
            }
            // Covers the navigation content with a spinner while leaving the activation screen
            if (isTransitioningFromActivationState.value) {
                // Declared after the NavHost in the same Box, so it draws over the current route.
                // Filling it with the theme background hides the route underneath rather than
                // dimming it. Reading isTransitioningFromActivationState.value during composition
                // subscribes this block, so flipping the flag adds or removes the overlay on the
                // next recomposition.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                    contentAlignment = Alignment.Center,
                ) {
                    // Centered by the parent Box's contentAlignment and tinted with the theme's
                    // primary color.
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
