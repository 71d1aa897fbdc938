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
 * Builds the app's navigation graph and hands each screen its share of the app-wide state. Plain
 * constructor values such as channelsCatalogLoading, liveChannels, playerZoomMode and
 * isInPictureInPictureMode are fixed for this instance, so screens only see new values when a new
 * NavHostContent is built. State and MutableState holders are read when a destination composes, so
 * screens follow their changes without rebuilding this object.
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
    private val channelsVoiceSearchQueryState: MutableState<String?>,
    private val selectedMovieMediaIdState: MutableState<String?>,
    private val moviesSearchQueryState: MutableState<String?>,
    private val selectedSeriesShowKeyState: MutableState<String?>,
    private val seriesSearchQueryState: MutableState<String?>,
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
    private val lastWatchedChannelUrlResolvedState: MutableState<Boolean?>,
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
    private val currentVodPlaybackTitleState: MutableState<Pair<String, String?>>,
    private val channelSurfHighlightUrlState: MutableState<String?>,
    private val channelSurfCarouselVisibleState: MutableState<Boolean>,
    private val channelSurfHideJobState: MutableState<Job?>,
    private val zoomModeState: MutableState<PlayerZoomMode>,
    private val autoStartUpdateDownloadState: MutableState<Boolean>,
) {
    // Each destination reads the .value of its states inside its own content lambda. A state
    // change then recomposes the destination that read it, not the whole graph.
    @Composable
    operator fun invoke() {
        // The NavHost and the loading overlay share one Box. Box draws its children in declaration
        // order, so the overlay declared after the NavHost is drawn on top of it.
        Box(modifier = Modifier.fillMaxSize()) {
            // The graph always starts at "activation", whatever was last shown; other destinations
            // are reached by navigating from there. All four transitions are None, so a
            // destination change swaps content in one frame with no animated overlap between
            // screens.
            NavHost(
                navController = navController,
                startDestination = "activation",
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None },
            ) {
                composable("activation") {
                    // ActivationScreen gets the holders themselves, not their values, so it can
                    // fill channels, expiry dates, lock reason, MAC address and the initial
                    // Continue tab. It can also raise isTransitioningFromActivationState, which
                    // shows the overlay below.
                    ActivationScreen(
                        controller = activationFlowController,
                        lastMainDestinationStore = lastMainDestinationStore,
                        navController = navController,
                        channelsState = channelsState,
                        fullChannelsLoadedState = fullChannelsLoadedState,
                        continueInitialTabState = continueInitialTabState,
                        isTransitioningFromActivationState = isTransitioningFromActivationState,
                        expiresAtState = expiresAtState,
                        playlistExpiresAtState = playlistExpiresAtState,
                        playlistLockReasonState = playlistLockReasonState,
                        macAddressState = macAddressState,
                        directOpenSettledState = directOpenSettledState,
                    )
                }
                composable("home") {
                    // Every screen with adult content reports a blocked action the same way: the
                    // action is stored in pendingAdultContentActionState. Only one action is held,
                    // so a newer request replaces one that has not been handled yet.
                    TvHomePage(
                        navController = navController,
                        lastChannelCategoryStore = lastChannelCategoryStore,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        progressRepository = progressRepository,
                        castController = castController,
                        favoriteChannels = favoriteChannelsFromDbState.value,
                        currentChannels = categoryChannelsState.value,
                        currentSourceCategory = channelSurfSourceCategoryState.value,
                        selectedChannelUrl = selectedChannelUrlState.value,
                        unlockedAdultContent = unlockedAdultContentState.value,
                        onAdultContentUnlockRequired = { action ->
                            pendingAdultContentActionState.value = action
                        },
                    )
                }
                composable("voice-search") {
                    // Each query is written to its state before navigate() is called, so the
                    // target screen already sees it when it first composes. A movies or series
                    // query clears the selected item and search query of both VOD screens first.
                    // The movies screen then shows the new search instead of an earlier detail,
                    // and the series screen does not reapply an old query on a later visit. A
                    // channels query leaves movie and series state unchanged.
                    VoiceSearchSheet(
                        navController = navController,
                        launchKeyboardRequestId = voiceSearchKeyboardRequestIdState.value,
                        onKeyboardVisibilityChange = { visible ->
                            voiceSearchBlockingState.value = visible
                        },
                        onChannelsQuery = { query ->
                            channelsVoiceSearchQueryState.value = query
                            navController.navigate("channels") {
                                // With launchSingleTop, navigating to a destination already on top
                                // of the back stack reuses that entry instead of stacking a second
                                // copy. The screen still picks up the new query through the state
                                // it reads.
                                launchSingleTop = true
                            }
                        },
                        onMoviesQuery = { query ->
                            selectedMovieMediaIdState.value = null
                            moviesSearchQueryState.value = query
                            selectedSeriesShowKeyState.value = null
                            seriesSearchQueryState.value = null
                            navController.navigate("movies") {
                                launchSingleTop = true
                            }
                        },
                        onSeriesQuery = { query ->
                            selectedSeriesShowKeyState.value = null
                            seriesSearchQueryState.value = query
                            selectedMovieMediaIdState.value = null
                            moviesSearchQueryState.value = null
                            navController.navigate("series") {
                                launchSingleTop = true
                            }
                        },
                    )
                }
                composable("continue") {
                    // initialTab comes from the holder ActivationScreen also receives, so the tab
                    // chosen there applies when this hub opens. Here liveChannels is the current
                    // category's channel list, not the full ordered list.
                    ContinueWatchingHubScreen(
                        progressRepository = progressRepository,
                        activationFlowController = activationFlowController,
                        xtreamInfoApi = xtreamInfoApi,
                        recentItems = recentProgressState.value,
                        liveChannels = categoryChannelsState.value,
                        movieItems = vodCategoryItemsState.value,
                        fetchedVodChannelsByUrl = fetchedVodChannelsByUrlState.value,
                        castController = castController,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        lastChannelCategoryStore = lastChannelCategoryStore,
                        navController = navController,
                        selectedChannelUrl = selectedChannelUrlState.value,
                        channelSurfSourceCategory = channelSurfSourceCategoryState.value,
                        loadedCategories = loadedCategories,
                        bootstrapCategories = bootstrapCategoriesState.value,
                        unresolvedChannel = unresolvedChannelState.value,
                        unlockedAdultContent = unlockedAdultContentState.value,
                        onAdultContentUnlockRequired = { action ->
                            pendingAdultContentActionState.value = action
                        },
                        selectedMovieMediaId = selectedMovieMediaIdState.value,
                        inMovieRelatedChain = inMovieRelatedChainState.value,
                        seriesShows = xtreamSeriesShowsState.value,
                        selectedSeriesShowKey = selectedSeriesShowKeyState.value,
                        initialTab = continueInitialTabState.value,
                        firstContentFocusRequester = railVoiceFocusRequester,
                    )
                }
                composable("channels") {
                    // Loading flags and liveChannels are fixed constructor values; the rest are
                    // read from state on each composition. initialVoiceSearchQuery is the value
                    // the voice-search sheet stored just before navigating here. The category
                    // mutex and job map are passed through as shared instances, so loads started
                    // here use the same map as any other holder of those objects.
                    ChannelsScreen(
                        channelsLoading = channelsCatalogLoading,
                        channels = liveChannels,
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
                        categoryLoadMutex = channelCategoryLoadMutex,
                        categoryLoadJobs = channelCategoryLoadJobs,
                        initialVoiceSearchQuery = channelsVoiceSearchQueryState.value,
                        loadedCategoryNames = bootstrapCategoriesState.value,
                        selectedCategoryChannels = categoryChannelsState.value,
                        allChannels = orderedAllChannelsState.value,
                        favoriteMediaIds = favoriteMediaIdsState.value,
                        previewFailed = previewFailedState.value,
                        selectedChannelUrl = selectedChannelUrlState.value,
                        currentSourceCategory = channelSurfSourceCategoryState.value,
                        lastWatchedUrlResolved = lastWatchedChannelUrlResolvedState.value,
                        unresolvedChannel = unresolvedChannelState.value,
                        programmesByChannelUrl = programmesByChannelUrlState.value,
                        onVoiceSearchOverlayVisibilityChange = { visible ->
                            voiceSearchBlockingState.value = visible
                        },
                        lastBrowsedChannelCategory = lastBrowsedChannelCategoryState.value,
                        unlockedAdultContent = unlockedAdultContentState.value,
                        onAdultContentUnlockRequired = { action ->
                            pendingAdultContentActionState.value = action
                        },
                        favoriteEntities = favoriteEntitiesState.value,
                        firstContentFocusRequester = railVoiceFocusRequester,
                        loadedCategories = loadedCategories,
                        unavailableCategories = unavailableCategories,
                    )
                }
                composable("favorites") {
                    // Movie items come from effectiveMovieItems, a fixed constructor list, while
                    // series shows come from effectiveSeriesShowsState and follow its updates.
                    // Channel lookups here go through the current category's list.
                    FavoritesScreen(
                        movieItemsAllCategories = effectiveMovieItems,
                        activationFlowController = activationFlowController,
                        xtreamInfoApi = xtreamInfoApi,
                        favoriteChannels = favoriteChannelsFromDbState.value,
                        allChannels = categoryChannelsState.value,
                        favoriteMediaIds = favoriteMediaIdsState.value,
                        favoriteEntities = favoriteEntitiesState.value,
                        castController = castController,
                        lastChannelCategoryStore = lastChannelCategoryStore,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        selectedChannelUrl = selectedChannelUrlState.value,
                        progressRepository = progressRepository,
                        currentSourceCategory = channelSurfSourceCategoryState.value,
                        loadedCategories = loadedCategories,
                        navController = navController,
                        bootstrapCategories = bootstrapCategoriesState.value,
                        unresolvedChannel = unresolvedChannelState.value,
                        unlockedAdultContent = unlockedAdultContentState.value,
                        onAdultContentUnlockRequired = { action ->
                            pendingAdultContentActionState.value = action
                        },
                        favoritesDao = favoritesDao,
                        fetchedVodChannelsByUrl = fetchedVodChannelsByUrlState.value,
                        selectedMovieMediaId = selectedMovieMediaIdState.value,
                        inMovieRelatedChain = inMovieRelatedChainState.value,
                        seriesShowsAllCategories = effectiveSeriesShowsState.value,
                        selectedSeriesShowKey = selectedSeriesShowKeyState.value,
                        firstContentFocusRequester = railVoiceFocusRequester,
                    )
                }
                composable("movies") {
                    // The movies and series screens receive the same loadedVodCategories set,
                    // mutex and job map. A category loaded or still loading from one screen is
                    // therefore visible to the other under the same key.
                    MoviesScreen(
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
                        vodMovieCategories = vodMovieCategoriesState.value,
                        xtreamSeriesShows = xtreamSeriesShowsState.value,
                        vodCategoryItems = vodCategoryItemsState.value,
                        vodSeriesCategories = vodSeriesCategoriesState.value,
                        vodGenericScanDone = vodGenericScanDoneState.value,
                        watchedMediaId = vodStatusByMediaIdState.value,
                        favoriteMediaIds = favoriteMediaIdsState.value,
                        selectedMovieMediaId = selectedMovieMediaIdState.value,
                        moviesSearchQuery = moviesSearchQueryState.value,
                        selectedDailyVodItem = selectedDailyVodItemState.value,
                        inMovieRelatedChain = inMovieRelatedChainState.value,
                        unlockedAdultContent = unlockedAdultContentState.value,
                        onAdultContentUnlockRequired = { action ->
                            pendingAdultContentActionState.value = action
                        },
                        favoriteEntities = favoriteEntitiesState.value,
                        onVoiceSearchOverlayVisibilityChange = { visible ->
                            voiceSearchBlockingState.value = visible
                        },
                    )
                }
                composable("series") {
                    // Shares the VOD category set, mutex and job map with the movies screen. Its
                    // search query is the one the voice-search sheet stored before navigating
                    // here.
                    SeriesScreen(
                        vodCatalogComplete = vodCatalogComplete,
                        loadedVodCategories = loadedVodCategories,
                        vodCategoryLoadMutex = vodCategoryLoadMutex,
                        vodCategoryLoadJobs = vodCategoryLoadJobs,
                        coroutineScope = coroutineScope,
                        activationFlowController = activationFlowController,
                        navController = navController,
                        xtreamInfoApi = xtreamInfoApi,
                        favoritesDao = favoritesDao,
                        effectiveSeriesShows = effectiveSeriesShowsState.value,
                        vodSeriesCategories = vodSeriesCategoriesState.value,
                        xtreamSeriesShows = xtreamSeriesShowsState.value,
                        vodCategoryItems = vodCategoryItemsState.value,
                        vodMovieCategories = vodMovieCategoriesState.value,
                        vodGenericScanDone = vodGenericScanDoneState.value,
                        favoriteMediaIds = favoriteMediaIdsState.value,
                        selectedSeriesShowKey = selectedSeriesShowKeyState.value,
                        seriesSearchQuery = seriesSearchQueryState.value,
                        selectedDailyVodItem = selectedDailyVodItemState.value,
                        unlockedAdultContent = unlockedAdultContentState.value,
                        onAdultContentUnlockRequired = { action ->
                            pendingAdultContentActionState.value = action
                        },
                        favoriteEntities = favoriteEntitiesState.value,
                        onVoiceSearchOverlayVisibilityChange = { visible ->
                            voiceSearchBlockingState.value = visible
                        },
                    )
                }
                // mediaId is a single path segment, so a caller must encode a value containing '/'
                // or '?' before building the route, or it will not match. getString() yields null
                // when the entry has no arguments bundle, so the screen receives a nullable id.
                composable(
                    route = "vod/movie/{mediaId}",
                    arguments = listOf(navArgument("mediaId") { type = NavType.StringType }),
                ) { backStackEntry ->
                    VodMovieDetailsScreen(
                        mediaId = backStackEntry.arguments?.getString("mediaId"),
                        loadedMovieItems = effectiveMovieItems,
                        navController = navController,
                        progressRepository = progressRepository,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        castController = castController,
                        xtreamInfoApi = xtreamInfoApi,
                        onOpenTrailer = openTrailer,
                        favoritesDao = favoritesDao,
                        selectedDailyVodItem = selectedDailyVodItemState.value,
                        recentProgressSnapshot = recentProgressState.value,
                        favoriteEntities = favoriteEntitiesState.value,
                        watchedMediaId = vodStatusByMediaIdState.value,
                        favoriteMediaIds = favoriteMediaIdsState.value,
                        currentVodPlaybackTitle = currentVodPlaybackTitleState.value,
                        selectedMovieMediaId = selectedMovieMediaIdState.value,
                        inMovieRelatedChain = inMovieRelatedChainState.value,
                    )
                }
                // Same single-segment rule as the movie route: showKey must be encoded if it may
                // contain '/' or '?'. A missing key reaches the screen as null.
                composable(
                    route = "vod/series/{showKey}",
                    arguments = listOf(navArgument("showKey") { type = NavType.StringType }),
                ) { backStackEntry ->
                    VodSeriesDetailsScreen(
                        showKey = backStackEntry.arguments?.getString("showKey"),
                        activationFlowController = activationFlowController,
                        navController = navController,
                        progressRepository = progressRepository,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        coroutineScope = coroutineScope,
                        castController = castController,
                        xtreamInfoApi = xtreamInfoApi,
                        onOpenTrailer = openTrailer,
                        favoritesDao = favoritesDao,
                        effectiveSeriesShows = effectiveSeriesShowsState.value,
                        selectedDailyVodItem = selectedDailyVodItemState.value,
                        xtreamSeriesShows = xtreamSeriesShowsState.value,
                        recentProgressSnapshot = recentProgressState.value,
                        favoriteEntities = favoriteEntitiesState.value,
                        watchedMediaId = vodStatusByMediaIdState.value,
                        favoriteMediaIds = favoriteMediaIdsState.value,
                        currentVodPlaybackTitle = currentVodPlaybackTitleState.value,
                    )
                }
                // A stream URL almost always contains '/' and often '?' or '&', so callers must
                // URL-encode it into this one path segment or the route will not match. The screen
                // gets the decoded string, or null when no arguments bundle is present. Zoom
                // arrives both as the fixed playerZoomMode value and as zoomModeState, which the
                // screen can write.
                composable(
                    route = "player/{url}",
                    arguments = listOf(navArgument("url") { type = NavType.StringType }),
                ) { backStackEntry ->
                    PlayerScreen(
                        previewPlayer = previewPlayer,
                        requestedUrl = backStackEntry.arguments?.getString("url"),
                        activationFlowController = activationFlowController,
                        coroutineScope = coroutineScope,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        progressRepository = progressRepository,
                        navController = navController,
                        currentBackStackEntry = currentBackStackEntryState.value,
                        allChannels = orderedAllChannelsState.value,
                        categoryChannels = categoryChannelsState.value,
                        currentSourceCategory = channelSurfSourceCategoryState.value,
                        highlightedChannelUrl = channelSurfHighlightUrlState.value,
                        isChannelCarouselVisible = channelSurfCarouselVisibleState.value,
                        showChannelCarouselJob = channelSurfHideJobState.value,
                        selectedChannelUrl = selectedChannelUrlState.value,
                        zoomMode = playerZoomMode,
                        isInPictureInPictureMode = isInPictureInPictureMode,
                        onPipMediaStateChanged = onPipMediaStateChanged,
                        registerPipMediaHandlers = registerPipMediaHandlers,
                        deviceType = deviceType,
                        playerZoomPreferenceStore = playerZoomPreferenceStore,
                        zoomModeState = zoomModeState,
                    )
                }
                // Two path segments in a fixed order: mediaId first, then url. Both must be
                // encoded so neither adds an extra '/' that would shift the match. Either one can
                // reach the screen as null.
                composable(
                    route = "vod-player/{mediaId}/{url}",
                    arguments = listOf(
                        navArgument("mediaId") { type = NavType.StringType },
                        navArgument("url") { type = NavType.StringType },
                    ),
                ) { backStackEntry ->
                    VodPlayerScreen(
                        mediaId = backStackEntry.arguments?.getString("mediaId"),
                        requestedUrl = backStackEntry.arguments?.getString("url"),
                        deviceType = deviceType,
                        navController = navController,
                        playerZoomPreferenceStore = playerZoomPreferenceStore,
                        progressRepository = progressRepository,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        coroutineScope = coroutineScope,
                        zoomMode = playerZoomMode,
                        isInPictureInPictureMode = isInPictureInPictureMode,
                        onPipMediaStateChanged = onPipMediaStateChanged,
                        registerPipMediaHandlers = registerPipMediaHandlers,
                        currentVodPlaybackTitle = currentVodPlaybackTitleState.value,
                        effectiveSeriesShows = effectiveSeriesShowsState.value,
                        zoomModeState = zoomModeState,
                    )
                }
                // videoId is taken as one path segment; the trailer opener passed to the detail
                // screens is a separate callback, not a call to this route.
                composable(
                    route = "youtube-trailer/{videoId}",
                    arguments = listOf(navArgument("videoId") { type = NavType.StringType }),
                ) { backStackEntry ->
                    YoutubeTrailerScreen(
                        videoId = backStackEntry.arguments?.getString("videoId"),
                        navController = navController,
                    )
                }
                // The settings screens receive the same railVoiceFocusRequester as the content
                // screens.
                composable("settings") {
                    SettingsScreen(
                        deviceType = deviceType,
                        navController = navController,
                        firstContentFocusRequester = railVoiceFocusRequester,
                    )
                }
                composable("settings/playlist") {
                    // Gets the MAC address and playlist expiry holders, not their values, so
                    // changes made on this screen reach every other reader of those states.
                    PlaylistSettingsScreen(
                        activationFlowController = activationFlowController,
                        favoritesDao = favoritesDao,
                        progressRepository = progressRepository,
                        macAddress = macAddressState,
                        playlistExpiresAt = playlistExpiresAtState,
                        firstContentFocusRequester = railVoiceFocusRequester,
                    )
                }
                composable("playlist-expired") {
                    // Receives the lock reason and expiry as holders shared with ActivationScreen,
                    // so it shows whatever the activation flow last stored and can update it.
                    PlaylistExpiredScreen(
                        activationFlowController = activationFlowController,
                        favoritesDao = favoritesDao,
                        progressRepository = progressRepository,
                        macAddress = macAddressState,
                        lockReason = playlistLockReasonState,
                        playlistExpiresAt = playlistExpiresAtState,
                    )
                }
                composable("settings/app-info") {
                    // Takes the app and MAC expiry holders directly, so it shows the same values
                    // the activation flow wrote.
                    AppInfoSettingsScreen(
                        activationFlowController = activationFlowController,
                        expiresAt = expiresAtState,
                        macAddress = macAddressState,
                    )
                }
                composable("settings/updates") {
                    // autoStartUpdateDownload is passed as a holder, so the screen can both read
                    // and reset the flag.
                    UpdateSettingsScreen(
                        appVersionApi = appVersionApi,
                        autoStartUpdateDownload = autoStartUpdateDownloadState,
                        firstContentFocusRequester = railVoiceFocusRequester,
                    )
                }
            }
            // Covers the navigation content with a spinner while leaving the activation screen
            if (isTransitioningFromActivationState.value) {
                // The opaque theme background hides whatever destination is composed underneath
                // while the flag is set. The overlay fills the whole Box, so no part of the screen
                // below shows through.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
