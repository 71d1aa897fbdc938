/*
 * Builds the app's root composable and the state it shares with every screen. PlayerApp takes the
 * hosting activity and hands it to PlayerAppNavHost, which creates each state holder once, derives
 * the live-channel and VOD lists from channels, and starts several effects. Direct open runs at
 * first composition. Bootstrap, favourite-channel resolution and the update and announcement
 * checks wait until fullChannelsLoaded is true. Series grouping re-runs whenever its inputs
 * change. Each composition then builds a PlayerAppNavHostBox from the holders and the shell values
 * computed here, and invokes it. liveCategoriesOf narrows cached category names to the live ones,
 * for both direct open and bootstrap.
 */
package com.dormeno

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dormeno.data.AnnouncementResponse
import com.dormeno.data.AppVersionResponse
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.PlayerZoomMode
import com.dormeno.data.XtreamCategoryType
import com.dormeno.data.normalizeYouTubeTrailerUrl
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ContinueTab
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlayerAppDestinations
import com.dormeno.player.PlaylistLockReason
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import com.dormeno.player.categoryOrDefault
import com.dormeno.player.classifyVodItems
import com.dormeno.player.groupSeriesShows
import com.dormeno.player.isAdultCategory
import com.dormeno.player.isLiveChannel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/** Routes that fill the screen: no rail or bottom bar there. */
private val FULL_SCREEN_ROUTES = setOf(
    "activation",
    "playlist-expired",
    "player/{url}",
    "vod-player/{mediaId}/{url}",
    "youtube-trailer/{videoId}",
)

/**
 * The app's root: takes the objects [MainActivity] built and hands them to [PlayerAppNavHost].
 */
@Composable
fun PlayerApp() {
    // The as cast throws ClassCastException unless the composition is hosted by MainActivity;
    // every controller, store and API below is read from that activity.
    val activity = LocalContext.current as MainActivity
    PlayerAppNavHost(activity)
}

/**
 * Holds the app-wide states the shell and the graph share, runs the start-up work (bootstrap
 * after activation, favourites, recent progress, the last watched channel, derived channel and
 * VOD lists, update check and announcements) and shows [PlayerAppNavHostContent].
 */
@Composable
internal fun PlayerAppNavHost(activity: MainActivity) {
    val navController = rememberNavController()
    val coroutineScope = rememberCoroutineScope()
    val activationFlowController = activity.activationFlowController
    val progressRepository = activity.progressRepository
    // Wrapped in remember so the DAO is fetched once, not again on every recomposition.
    val favoritesDao = remember { activity.database.favoritesDao() }
    val currentBackStackEntry = navController.currentBackStackEntryAsState()
    // Recomputed on each recomposition from the back-stack state, so it is null until the graph
    // has a destination.
    val currentRoute = currentBackStackEntry.value?.destination?.route
    // SideEffect runs after each composition that succeeds, so the activity only sees a route that
    // has actually been committed.
    SideEffect { activity.currentRoute = currentRoute }

    // Each holder is created once by remember and passed down as the holder itself, so every
    // screen reads and writes the same instance. They are plain remember, not rememberSaveable, so
    // they start over if the composition is recreated.
    val channels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val fullChannelsLoaded = remember { mutableStateOf(false) }
    val continueInitialTab = remember { mutableStateOf(ContinueTab.TV) }
    val isTransitioningFromActivation = remember { mutableStateOf(false) }
    val expiresAt = remember { mutableStateOf<String?>(null) }
    val playlistExpiresAt = remember { mutableStateOf<String?>(null) }
    val playlistLockReason = remember { mutableStateOf<PlaylistLockReason?>(null) }
    val macAddress = remember { mutableStateOf<String?>(null) }
    val directOpenSettled = remember { mutableStateOf(false) }
    val favoriteChannelsFromDb = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val categoryChannels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val channelSurfSourceCategory = remember { mutableStateOf<String?>(null) }
    val selectedChannelUrl = remember { mutableStateOf<String?>(null) }
    val unlockedAdultContent = remember { mutableStateOf(false) }
    val pendingAdultContentAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val voiceSearchKeyboardRequestId = remember { mutableStateOf(0) }
    val voiceSearchBlocking = remember { mutableStateOf(false) }
    val channelsVoiceSearchQuery = remember { mutableStateOf("") }
    val selectedMovieMediaId = remember { mutableStateOf<String?>(null) }
    val moviesSearchQuery = remember { mutableStateOf("") }
    val selectedSeriesShowKey = remember { mutableStateOf<String?>(null) }
    val seriesSearchQuery = remember { mutableStateOf("") }
    val recentProgress = remember { mutableStateOf<List<PlaybackProgressEntity>>(emptyList()) }
    val vodCategoryItems = remember { mutableStateOf<List<VodItem>>(emptyList()) }
    val fetchedVodChannelsByUrl = remember { mutableStateOf<Map<String, Channel>>(emptyMap()) }
    val loadedCategories = remember { mutableStateListOf<String>() }
    val bootstrapCategories = remember { mutableStateOf<List<String>>(emptyList()) }
    val unresolvedChannel = remember { mutableStateOf<Channel?>(null) }
    val inMovieRelatedChain = remember { mutableStateOf(false) }
    val xtreamSeriesShows = remember { mutableStateOf<List<SeriesShow>>(emptyList()) }
    val railVoiceFocusRequester = remember { FocusRequester() }
    val favoriteMediaIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val lastWatchedChannelUrlResolved = remember { mutableStateOf(false) }
    val programmesByChannelUrl = remember { mutableStateOf<Map<String, List<Programme>>>(emptyMap()) }
    val lastBrowsedChannelCategory = remember { mutableStateOf<String?>(null) }
    val favoriteEntities = remember { mutableStateOf<List<FavoriteEntity>>(emptyList()) }
    val unavailableCategories = remember { mutableStateListOf<String>() }
    val effectiveSeriesShows = remember { mutableStateOf<List<SeriesShow>>(emptyList()) }
    val vodMovieCategories = remember { mutableStateOf<List<String>>(emptyList()) }
    val vodSeriesCategories = remember { mutableStateOf<List<String>>(emptyList()) }
    val vodGenericScanDone = remember { mutableStateOf(false) }
    val vodStatusByMediaId = remember { mutableStateOf<Map<String, PlaybackProgressEntity>>(emptyMap()) }
    val selectedDailyVodItem = remember { mutableStateOf<VodItem?>(null) }
    val currentVodPlaybackTitle = remember { mutableStateOf<Pair<String, String?>?>(null) }
    val channelSurfHighlightUrl = remember { mutableStateOf<String?>(null) }
    val channelSurfCarouselVisible = remember { mutableStateOf(false) }
    val channelSurfHideJob = remember { mutableStateOf<Job?>(null) }
    // The stored zoom preference is read once, at first composition; FIT is used when nothing is
    // stored.
    val zoomMode = remember { mutableStateOf(activity.playerZoomPreferenceStore.readZoomMode() ?: PlayerZoomMode.FIT) }
    val autoStartUpdateDownload = remember { mutableStateOf(false) }
    val showExitConfirmation = remember { mutableStateOf(false) }
    val updateAvailable = remember { mutableStateOf<AppVersionResponse?>(null) }
    val announcementQueue = remember { mutableStateOf<List<AnnouncementResponse>>(emptyList()) }
    // A second scope, kept apart from coroutineScope, is handed down only for announcement work.
    val announcementCoroutineScope = rememberCoroutineScope()
    // The channel and VOD loaders each get their own mutex and job map. They are plain objects,
    // not snapshot state, so changes to them never trigger recomposition.
    val channelCategoryLoadMutex = remember { Mutex() }
    val channelCategoryLoadJobs = remember { mutableMapOf<String, Deferred<Unit>>() }
    val loadedVodCategories = remember { mutableSetOf<String>() }
    val vodCategoryLoadMutex = remember { Mutex() }
    val vodCategoryLoadJobs = remember { mutableMapOf<String, Deferred<Unit>>() }

    // Derived lists: in M3U mode the playlist holds live channels, movies and episodes together.
    val liveChannels = remember(channels.value) { channels.value.filter(::isLiveChannel) }
    // Reclassified only when channels.value changes, not on every recomposition.
    val vodItems = remember(channels.value) { classifyVodItems(channels.value) }
    // remember has no key here, but derivedStateOf reads channels.value, so it re-filters whenever
    // that list changes. Adult categories are left out, unlike liveChannels.
    val orderedAllChannels = remember { derivedStateOf { channels.value.filter { isLiveChannel(it) && !isAdultCategory(it.categoryOrDefault()) } } }
    // Playlist items come before category-loaded ones, so distinctBy keeps the playlist copy. For
    // example, mediaId m1 present in both lists appears once, taken from vodItems; series items
    // are dropped.
    val effectiveMovieItems = remember(vodItems, vodCategoryItems.value) {
        (vodItems + vodCategoryItems.value).filter { it.type == VodType.MOVIE }.distinctBy { it.mediaId }
    }
    // The catalogue counts as complete only in M3U mode after the full load. In Xtream mode it
    // never does, because movies arrive per category through vodCategoryItems.
    val vodCatalogComplete = fullChannelsLoaded.value && !activationFlowController.isXtreamMode
    val channelsCatalogLoading = !fullChannelsLoaded.value

    // Direct open: while a fresh activation is cached, the categories of its playlist are ready
    // before activation runs; activation starts once this has settled.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per composition. bootstrapCategories is set only when
        // both a cached activation and cached categories exist.
        try {
            activationFlowController.loadCachedActivationForDirectOpen()?.let { activated ->
                activationFlowController.loadCachedCategoriesForDirectOpen()
                    ?.let { bootstrapCategories.value = liveCategoriesOf(it, activated.channels.filter(::isLiveChannel), activationFlowController) }
            }
        } catch (e: Exception) {
            // Any failure is only logged, and execution falls through to settle the flag anyway.
            Log.w("PlayerAppNavHost", "Falha na abertura direta", e)
        }
        // Set after the try, so a failed or empty direct open still settles.
        directOpenSettled.value = true
    }

    // Bootstrap after activation: categories, favourites, recent progress and the last channel.
    LaunchedEffect(fullChannelsLoaded.value) {
        // The effect restarts on every change of fullChannelsLoaded, but does nothing while it is
        // false.
        if (!fullChannelsLoaded.value) return@LaunchedEffect
        // liveChannels and vodItems are the values captured by the composition that launched this
        // effect.
        try {
            // A missing cache is treated as an empty category list.
            val categories = activationFlowController.loadCachedCategories().orEmpty()
            bootstrapCategories.value = liveCategoriesOf(categories, liveChannels, activationFlowController)
            // Xtream categories are typed by the controller. M3U VOD categories come from the
            // classified items, distinct and in first-seen order.
            if (activationFlowController.isXtreamMode) {
                vodMovieCategories.value = categories.filter { activationFlowController.xtreamCategoryType(it) == XtreamCategoryType.MOVIE }
                vodSeriesCategories.value = categories.filter { activationFlowController.xtreamCategoryType(it) == XtreamCategoryType.SERIES }
            } else {
                vodMovieCategories.value = vodItems.filter { it.type == VodType.MOVIE }.map { it.category }.distinct()
                vodSeriesCategories.value = vodItems.filter { it.type == VodType.SERIES }.map { it.category }.distinct()
                // Only M3U mode marks the generic scan done here, since the whole playlist has
                // already been classified.
                vodGenericScanDone.value = true
            }
        } catch (e: Exception) {
            Log.w("PlayerAppNavHost", "Falha ao carregar categorias", e)
        } finally {
            // The first screen after activation shows once its categories are known.
            isTransitioningFromActivation.value = false
        }
        // These steps run after the finally block, in order: favourites, then recent progress,
        // then the last channel.
        loadFavorites(favoritesDao, favoriteMediaIds, favoriteEntities)
        recentProgress.value = progressRepository.getRecentlyUpdated()
        // selectedChannelUrl takes the stored URL even when no channel resolves for it. The
        // already-loaded live list is tried first; the controller is asked only on a miss, and the
        // result may be null.
        val lastUrl = activity.lastWatchedUrlStore.readUrl("channel")
        if (lastUrl != null) {
            selectedChannelUrl.value = lastUrl
            unresolvedChannel.value = liveChannels.firstOrNull { it.url == lastUrl }
                ?: activationFlowController.loadChannelsByUrls(listOf(lastUrl)).firstOrNull()
        }
        // Set even when no channel was ever watched, so anything waiting on it is not left
        // pending.
        lastWatchedChannelUrlResolved.value = true
    }
    // A heart toggled anywhere shows in Home's row and the favourites screen.
    LaunchedEffect(fullChannelsLoaded.value, favoriteEntities.value) {
        // Re-runs on every change to favoriteEntities, but only after the full load.
        if (fullChannelsLoaded.value) loadFavoriteChannels(activationFlowController, favoriteEntities.value, favoriteChannelsFromDb)
    }
    // M3U series are grouped from the playlist, then Xtream shows are appended without
    // de-duplication.
    LaunchedEffect(vodItems, xtreamSeriesShows.value) {
        // The result is recomputed in full on each change, replacing the previous list.
        effectiveSeriesShows.value = groupSeriesShows(vodItems.filter { it.type == VodType.SERIES }) + xtreamSeriesShows.value
    }

    // Each start of the app once activated: the latest version and the active announcements.
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle starts the block each time the lifecycle reaches STARTED and cancels it
    // when it drops below. Announcements are fetched only after the update check returns.
    LaunchedEffect(lifecycleOwner, fullChannelsLoaded.value) {
        if (!fullChannelsLoaded.value) return@LaunchedEffect
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            checkForUpdate(activity.appVersionApi, activity.updateSnoozeStore, updateAvailable)
            fetchAnnouncements(activity.announcementApi, announcementQueue)
        }
    }

    // True only when the current route equals one of the top-level destinations' routes exactly.
    val isTopLevelMenuRoute = currentRoute in PlayerAppDestinations.map { it.route }
    // FULL_SCREEN_ROUTES holds route patterns such as player/{url}, which is the form
    // destination.route takes, so the comparison works without arguments. Navigation is also
    // hidden before any route exists and while in picture-in-picture.
    val showNavigation = currentRoute != null && currentRoute !in FULL_SCREEN_ROUTES && !activity.pictureInPictureMode.value
    // Nested routes highlight their parent item by prefix, so any route starting with vod/series
    // lights up series. An empty string is used when there is no route yet.
    val railHighlightRoute = when {
        currentRoute == null -> ""
        currentRoute.startsWith("vod/movie") -> "movies"
        currentRoute.startsWith("vod/series") -> "series"
        currentRoute.startsWith("settings") -> "settings"
        else -> currentRoute
    }
    // The channels entry is marked pending for as long as the channel catalogue is still loading.
    val pendingRoutes = if (channelsCatalogLoading) setOf("channels") else emptySet()
    // Keyed on navController, so the lambda keeps its identity across recompositions.
    val openTrailer: (String) -> Unit = remember(navController) {
        { trailer ->
            // Takes a trailer link or id; the parser gives the canonical watch url, whose v= is the id.
            normalizeYouTubeTrailerUrl(trailer)?.substringAfter("watch?v=")?.let { videoId ->
                navController.navigate("youtube-trailer/${Uri.encode(videoId)}")
            }
        }
    }
    // Also keyed on navController, so every section selection goes through
    // navigateToTopLevelRoute.
    val onDestinationSelected: (String) -> Unit = remember(navController) {
        { route -> navController.navigateToTopLevelRoute(route) }
    }

    // A new box is built on every recomposition with the current plain values, and the trailing ()
    // invokes it at once.
    PlayerAppNavHostBox(
        currentRoute = currentRoute,
        channelsCatalogLoading = channelsCatalogLoading,
        navController = navController,
        activationFlowController = activationFlowController,
        lastMainDestinationStore = activity.lastMainDestinationStore,
        lastChannelCategoryStore = activity.lastChannelCategoryStore,
        lastWatchedUrlStore = activity.lastWatchedUrlStore,
        coroutineScope = coroutineScope,
        progressRepository = progressRepository,
        castController = activity.castController,
        xtreamInfoApi = activity.xtreamInfoApi,
        liveChannels = liveChannels,
        orderedAllChannels = orderedAllChannels,
        deviceType = activity.deviceType,
        allChannelsLoading = channelsCatalogLoading,
        favoritesDao = favoritesDao,
        channelCategoryLoadMutex = channelCategoryLoadMutex,
        channelCategoryLoadJobs = channelCategoryLoadJobs,
        effectiveMovieItems = effectiveMovieItems,
        vodCatalogComplete = vodCatalogComplete,
        loadedVodCategories = loadedVodCategories,
        vodCategoryLoadMutex = vodCategoryLoadMutex,
        vodCategoryLoadJobs = vodCategoryLoadJobs,
        openTrailer = openTrailer,
        currentBackStackEntry = currentBackStackEntry,
        playerZoomMode = zoomMode.value,
        isInPictureInPictureMode = activity.pictureInPictureMode.value,
        onPipMediaStateChanged = activity.onPipMediaStateChanged,
        registerPipMediaHandlers = activity.registerPipMediaHandlers,
        playerZoomPreferenceStore = activity.playerZoomPreferenceStore,
        appVersionApi = activity.appVersionApi,
        channels = channels,
        fullChannelsLoaded = fullChannelsLoaded,
        continueInitialTab = continueInitialTab,
        isTransitioningFromActivation = isTransitioningFromActivation,
        expiresAt = expiresAt,
        playlistExpiresAt = playlistExpiresAt,
        playlistLockReason = playlistLockReason,
        macAddress = macAddress,
        directOpenSettled = directOpenSettled,
        favoriteChannelsFromDb = favoriteChannelsFromDb,
        categoryChannels = categoryChannels,
        channelSurfSourceCategory = channelSurfSourceCategory,
        selectedChannelUrl = selectedChannelUrl,
        unlockedAdultContent = unlockedAdultContent,
        pendingAdultContentAction = pendingAdultContentAction,
        voiceSearchKeyboardRequestId = voiceSearchKeyboardRequestId,
        voiceSearchBlocking = voiceSearchBlocking,
        channelsVoiceSearchQuery = channelsVoiceSearchQuery,
        selectedMovieMediaId = selectedMovieMediaId,
        moviesSearchQuery = moviesSearchQuery,
        selectedSeriesShowKey = selectedSeriesShowKey,
        seriesSearchQuery = seriesSearchQuery,
        recentProgress = recentProgress,
        vodCategoryItems = vodCategoryItems,
        fetchedVodChannelsByUrl = fetchedVodChannelsByUrl,
        loadedCategories = loadedCategories,
        bootstrapCategories = bootstrapCategories,
        unresolvedChannel = unresolvedChannel,
        inMovieRelatedChain = inMovieRelatedChain,
        xtreamSeriesShows = xtreamSeriesShows,
        railVoiceFocusRequester = railVoiceFocusRequester,
        favoriteMediaIds = favoriteMediaIds,
        lastWatchedChannelUrlResolved = lastWatchedChannelUrlResolved,
        programmesByChannelUrl = programmesByChannelUrl,
        lastBrowsedChannelCategory = lastBrowsedChannelCategory,
        favoriteEntities = favoriteEntities,
        unavailableCategories = unavailableCategories,
        effectiveSeriesShows = effectiveSeriesShows,
        vodMovieCategories = vodMovieCategories,
        vodSeriesCategories = vodSeriesCategories,
        vodGenericScanDone = vodGenericScanDone,
        vodStatusByMediaId = vodStatusByMediaId,
        selectedDailyVodItem = selectedDailyVodItem,
        currentVodPlaybackTitle = currentVodPlaybackTitle,
        channelSurfHighlightUrl = channelSurfHighlightUrl,
        channelSurfCarouselVisible = channelSurfCarouselVisible,
        channelSurfHideJob = channelSurfHideJob,
        zoomMode = zoomMode,
        autoStartUpdateDownload = autoStartUpdateDownload,
        showNavigation = showNavigation,
        railHighlightRoute = railHighlightRoute,
        onDestinationSelected = onDestinationSelected,
        pendingRoutes = pendingRoutes,
        isTopLevelMenuRoute = isTopLevelMenuRoute,
        showExitConfirmation = showExitConfirmation,
        updateAvailable = updateAvailable,
        updateSnoozeStore = activity.updateSnoozeStore,
        announcementQueue = announcementQueue,
        announcementCoroutineScope = announcementCoroutineScope,
        announcementApi = activity.announcementApi,
        activity = activity,
    )()
}

/**
 * The live categories of [categories], in their order, which Canais lists: in Xtream mode those of
 * type LIVE, in M3U mode the groups that hold one of [liveChannels].
 */
private fun liveCategoriesOf(categories: List<String>, liveChannels: List<Channel>, controller: ActivationFlowController): List<String> {
    // The lookup is built once per call and then applied to each category.
    val categoryType = XtreamCategoryTypeLookup(controller)
    // In Xtream mode only LIVE-typed names are kept, in their cached order.
    if (controller.isXtreamMode) return categories.filter { categoryType(it) == XtreamCategoryType.LIVE }
    // In M3U mode a category is kept if any live channel's categoryOrDefault value equals it. For
    // example, with [News, Films, Sports] and live channels only in News and Sports, the result is
    // [News, Sports].
    val liveGroups = liveChannels.map { it.categoryOrDefault() }.toSet()
    return categories.filter { it in liveGroups }
}
