package com.dormeno

import android.app.Activity
import android.net.Uri
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.PlayerView
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.cast.DeviceType
import com.dormeno.data.AnnouncementApi
import com.dormeno.data.AnnouncementResponse
import com.dormeno.data.AppVersionApi
import com.dormeno.data.AppVersionResponse
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.LastChannelCategoryStore
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.data.PlayerZoomMode
import com.dormeno.data.PlayerZoomPreferenceStore
import com.dormeno.data.UpdateSnoozeStore
import com.dormeno.data.daysRemaining
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.AdultContentPinDialog
import com.dormeno.player.COMPACT_WIDTH_BREAKPOINT
import com.dormeno.player.ContinueTab
import com.dormeno.player.ExoChannelPreviewPlayer
import com.dormeno.player.GoogleCastController
import com.dormeno.player.KeepScreenOnWhilePlaying
import com.dormeno.player.PipMediaHandlers
import com.dormeno.player.PipMediaState
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.PlaylistLockReason
import com.dormeno.player.SeriesShow
import com.dormeno.player.SideNavigationRail
import com.dormeno.player.VodItem
import com.dormeno.player.VoiceSearchBlockingOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Composable
internal fun BoxWithConstraintsScope.PlayerAppNavHostContent(
    currentRoute: String?,
    channelsCatalogLoading: Boolean,
    navController: NavHostController,
    activationFlowController: ActivationFlowController,
    lastMainDestinationStore: LastMainDestinationStore,
    lastChannelCategoryStore: LastChannelCategoryStore,
    lastWatchedUrlStore: LastWatchedUrlStore,
    coroutineScope: CoroutineScope,
    progressRepository: PlaybackProgressRepository,
    castController: GoogleCastController,
    xtreamInfoApi: HttpXtreamInfoApi,
    liveChannels: List<Channel>,
    orderedAllChannels: State<List<Channel>>,
    deviceType: DeviceType,
    allChannelsLoading: Boolean,
    favoritesDao: FavoritesDao,
    channelCategoryLoadMutex: Mutex,
    channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    effectiveMovieItems: List<VodItem>,
    vodCatalogComplete: Boolean,
    loadedVodCategories: MutableSet<String>,
    vodCategoryLoadMutex: Mutex,
    vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    openTrailer: (String) -> Unit,
    currentBackStackEntry: State<NavBackStackEntry?>,
    playerZoomMode: PlayerZoomMode,
    isInPictureInPictureMode: Boolean,
    onPipMediaStateChanged: (PipMediaState) -> Unit,
    registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
    playerZoomPreferenceStore: PlayerZoomPreferenceStore,
    appVersionApi: AppVersionApi,
    channels: MutableState<List<Channel>>,
    fullChannelsLoaded: MutableState<Boolean>,
    continueInitialTab: MutableState<ContinueTab>,
    isTransitioningFromActivation: MutableState<Boolean>,
    expiresAt: MutableState<String>,
    playlistExpiresAt: MutableState<String>,
    playlistLockReason: MutableState<PlaylistLockReason?>,
    macAddress: MutableState<String>,
    directOpenSettled: MutableState<Boolean>,
    favoriteChannelsFromDb: MutableState<List<Channel>>,
    categoryChannels: MutableState<List<Channel>>,
    channelSurfSourceCategory: MutableState<String?>,
    selectedChannelUrl: MutableState<String?>,
    unlockedAdultContent: MutableState<Boolean>,
    pendingAdultContentAction: MutableState<(() -> Unit)?>,
    voiceSearchKeyboardRequestId: MutableState<Int>,
    voiceSearchBlocking: MutableState<Boolean>,
    channelsVoiceSearchQuery: MutableState<String?>,
    selectedMovieMediaId: MutableState<String?>,
    moviesSearchQuery: MutableState<String?>,
    selectedSeriesShowKey: MutableState<String?>,
    seriesSearchQuery: MutableState<String?>,
    recentProgress: MutableState<List<PlaybackProgressEntity>>,
    vodCategoryItems: MutableState<List<VodItem>>,
    fetchedVodChannelsByUrl: MutableState<Map<String, Channel>>,
    loadedCategories: SnapshotStateList<String>,
    bootstrapCategories: MutableState<List<String>>,
    unresolvedChannel: MutableState<Channel?>,
    inMovieRelatedChain: MutableState<Boolean>,
    xtreamSeriesShows: MutableState<List<SeriesShow>>,
    railVoiceFocusRequester: FocusRequester,
    favoriteMediaIds: MutableState<Set<String>>,
    lastWatchedChannelUrlResolved: MutableState<Boolean>,
    programmesByChannelUrl: MutableState<Map<String, List<Programme>>>,
    lastBrowsedChannelCategory: MutableState<String?>,
    favoriteEntities: MutableState<List<FavoriteEntity>>,
    unavailableCategories: SnapshotStateList<String>,
    effectiveSeriesShows: MutableState<List<SeriesShow>>,
    vodMovieCategories: MutableState<List<String>>,
    vodSeriesCategories: MutableState<List<String>>,
    vodGenericScanDone: MutableState<Boolean>,
    vodStatusByMediaId: MutableState<Map<String, PlaybackProgressEntity>>,
    selectedDailyVodItem: MutableState<VodItem?>,
    currentVodPlaybackTitle: MutableState<Pair<String, String?>?>,
    channelSurfHighlightUrl: MutableState<String?>,
    channelSurfCarouselVisible: MutableState<Boolean>,
    channelSurfHideJob: MutableState<Job?>,
    zoomMode: MutableState<PlayerZoomMode>,
    autoStartUpdateDownload: MutableState<Boolean>,
    showNavigation: Boolean,
    railHighlightRoute: String,
    onDestinationSelected: (String) -> Unit,
    pendingRoutes: Set<String>,
    isTopLevelMenuRoute: Boolean,
    showExitConfirmation: MutableState<Boolean>,
    updateAvailable: MutableState<AppVersionResponse?>,
    updateSnoozeStore: UpdateSnoozeStore,
    announcementQueue: MutableState<List<AnnouncementResponse>>,
    announcementCoroutineScope: CoroutineScope,
    announcementApi: AnnouncementApi,
    activity: Activity?,
) {
    // Below the breakpoint there is no shared preview player and no side rail, and the bottom bar
    // takes the rail's place.
    val isDenseWidth = maxWidth < COMPACT_WIDTH_BREAKPOINT
    val context = LocalContext.current
    // Playing state reported by the preview player.
    var previewIsPlaying by remember { mutableStateOf(false) }
    // The shared preview player only exists on wide layouts.
    val channelPreviewPlayer: ExoChannelPreviewPlayer? = if (isDenseWidth) {
        null
    } else {
        // Created once and kept across recompositions while the layout stays wide. When the width
        // drops below the breakpoint this slot leaves composition, and a later widening builds a
        // new player.
        remember {
            ExoChannelPreviewPlayer(context) { isPlaying ->
                previewIsPlaying = isPlaying
            }
        }
    }
    if (channelPreviewPlayer != null) {
        // Keep the display on while the preview is playing.
        KeepScreenOnWhilePlaying(channelPreviewPlayer.player)
    }
    // Keyed on the player instance, so a player dropped by a switch to the compact layout is
    // released here instead of leaking.
    DisposableEffect(channelPreviewPlayer) {
        onDispose {
            channelPreviewPlayer?.release()
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lifecycle observer below is registered once per player and owner, so it reads the route
    // and loading flag through these states to see current values, not the ones from when it was
    // built.
    val currentRouteState = rememberUpdatedState(currentRoute)
    val channelsCatalogLoadingState = rememberUpdatedState(channelsCatalogLoading)
    DisposableEffect(channelPreviewPlayer, lifecycleOwner) {
        // A DisposableEffect must always return an onDispose, even when there is nothing to
        // observe.
        if (channelPreviewPlayer == null) return@DisposableEffect onDispose { }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> channelPreviewPlayer.pauseForBackground()
                Lifecycle.Event.ON_START -> {
                    val currentRouteName = currentRouteState.value
                    // Coming back to the foreground resumes only where the preview is visible:
                    // channels once the catalogue has finished loading, or the player route. Every
                    // other screen stays paused.
                    if ((currentRouteName == "channels" && !channelsCatalogLoadingState.value) || currentRouteName == "player/{url}") {
                        channelPreviewPlayer.resumeFromBackground()
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val previewPlayerProvider: (@Composable (Modifier) -> Unit)? = channelPreviewPlayer?.let { player ->
        @Composable { modifier: Modifier ->
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The preview is a bare surface with no controls, no buffering spinner and
                        // no subtitle button, so it can sit behind other UI.
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                        setShowSubtitleButton(false)
                        useController = false
                        (videoSurfaceView as? TextureView)?.isOpaque = false
                    }
                },
                update = { it.player = player.player },
                modifier = modifier
                    .fillMaxSize()
                    .testTag("shared_channels_preview"),
            )
        }
    }

    // The route argument is stored encoded. A missing argument becomes an empty string, which the
    // effect below treats as nothing to play.
    val playerRouteUrl = if (currentRoute == "player/{url}") {
        Uri.decode(navController.currentBackStackEntry?.arguments?.getString("url") ?: "")
    } else {
        null
    }

    // Keep the shared preview player running only on the channels and player screens.
    LaunchedEffect(currentRoute, playerRouteUrl, channelPreviewPlayer, channelsCatalogLoading) {
        // Compact layouts have no preview player, so there is nothing to pause or resume.
        val player = channelPreviewPlayer ?: return@LaunchedEffect
        when (currentRoute) {
            "channels" -> if (!channelsCatalogLoading) player.resumeFromBackground()
            "player/{url}" -> if (!playerRouteUrl.isNullOrEmpty()) player.resumeFromBackground()
            else -> player.pauseForBackground()
        }
    }

    val navHostContent: @Composable () -> Unit = {
        AppNavHost(
            navController               = navController,
            startDestination            = "activation",
            xtreamInfoApi               = xtreamInfoApi,
            channelCountLoading         = channelsCatalogLoading,
            channels                    = liveChannels,
            allChannels                 = orderedAllChannels.value,
            deviceType                  = deviceType,
            fullChannelsLoading         = allChannelsLoading,
            favoritesDao                = favoritesDao,
            channelPreviewPlayer        = previewPlayerProvider,
            previewIsPlaying            = previewIsPlaying,
            lastWatchedUrlStore         = lastWatchedUrlStore,
            preloadChannelFlatCategory  = { categoryName ->
                coroutineScope.launch {
                    // The lock makes the check and the insert one step, so two fast requests for
                    // the same category start only one load. A category already in the map,
                    // running or finished, is not loaded again.
                    channelCategoryLoadMutex.withLock {
                        val existing = channelCategoryLoadJobs[categoryName]
                        if (existing != null) return@withLock
                        // The lock is released as soon as the job is stored, not when the load
                        // finishes. The load runs as a child of the launched coroutine.
                        val job = async {
                            navController.context.playlistLoader().loadSingleCategoryFlat(channelsCategoryId = categoryName)
                        }
                        channelCategoryLoadJobs[categoryName] = job
                    }
                }
            },
            moviesCategoryHiddenVodItems = effectiveMovieItems,
            moviesCatalogComplete       = vodCatalogComplete,
            moviesCategoryProgressKeys  = loadedVodCategories,
            preloadMoviesCategory       = { categoryName, videoType ->
                coroutineScope.launch {
                    // Movies and series share this lock and map, keyed by category name alone. A
                    // name already requested by either one is skipped here.
                    vodCategoryLoadMutex.withLock {
                        val existing = vodCategoryLoadJobs[categoryName]
                        if (existing != null) return@withLock
                        val job = async {
                            navController.context.playlistLoader().loadSingleVodCategory(videoType, categoryName)
                        }
                        vodCategoryLoadJobs[categoryName] = job
                    }
                }
            },
            seriesCategoryProgressKeys   = loadedVodCategories,
            preloadSeriesCategory        = { categoryName ->
                coroutineScope.launch {
                    // Same shared map as movies, so a series category whose name matches a
                    // requested movie category is not loaded.
                    vodCategoryLoadMutex.withLock {
                        val existing = vodCategoryLoadJobs[categoryName]
                        if (existing != null) return@withLock
                        val job = async {
                            navController.context.playlistLoader().loadSeriesCategory(categoryName)
                        }
                        vodCategoryLoadJobs[categoryName] = job
                    }
                }
            },
            onMoviesCategoryVisited     = lastMainDestinationStore::save,
            onOpenTrailer               = openTrailer,
            currentBackStackEntry       = currentBackStackEntry.value,
            isFullscreen                = currentBackStackEntry.value?.destination?.route == "player/{url}",
            playerZoomMode              = playerZoomMode,
            isInPictureInPictureMode    = isInPictureInPictureMode,
            onPipMediaStateChanged      = onPipMediaStateChanged,
            registerPipMediaHandlers    = registerPipMediaHandlers,
            progressRepository          = progressRepository,
            castController              = castController,
            playerZoomPreferenceStore   = playerZoomPreferenceStore,
            fetchVersion                = { appVersionApi.fetchLatest() },
            activationController = activationFlowController,
            onOpenSettings = { navController.navigateToTopLevelRoute(AppRoutes.SETTINGS) },
            savePin = { channelUrl, pin ->
                navController.context.playlistLoader().savePin(channelUrl = channelUrl, pin = pin)
                channels.value = channels.value.map { channel ->
                    if (channel.section == ChannelSection.CHANNELS && channel.streamUrl == channelUrl) {
                        // Only live channel entries with this exact stream URL get the new PIN.
                        // The in-memory list is updated so the UI reflects it without reloading
                        // the playlist.
                        channel.copy(pin = pin)
                    } else {
                        channel
                    }
                }
            },
            fillRemainingChannels = {
                fullChannelsLoaded.value = false
                val loader = navController.context.playlistLoader()
                loader.loadPlaylist(ContinuePreferenceStore.getLastContinueTab(navController.context)) {
                    channels.value = it
                }
                fullChannelsLoaded.value = true
                continueInitialTab.value = ContinuePreferenceStore.getLastContinueTab(navController.context)
                isTransitioningFromActivation.value = false
            },
            onActivationSuccess = { activation, _ ->
                expiresAt.value = activation.activationDate
            },
            onPlaylistEntered = { activation ->
                activationFlowController.persistPlaylistExpiry(activation)
                playlistExpiresAt.value = activation.expiresAt
                playlistLockReason.value = null
                macAddress.value = activation.macAddress
                channels.value = emptyList()
                favoriteChannelsFromDb.value = emptyList()
                categoryChannels.value = emptyList()
                channelSurfSourceCategory.value = null
                selectedChannelUrl.value = null
                unlockedAdultContent.value = false
                pendingAdultContentAction.value = null
                voiceSearchKeyboardRequestId.value = 0
                voiceSearchBlocking.value = false
                channelsVoiceSearchQuery.value = ""
                selectedMovieMediaId.value = null
                moviesSearchQuery.value = ""
                selectedSeriesShowKey.value = null
                seriesSearchQuery.value = ""
                recentProgress.value = emptyList()
                vodCategoryItems.value = emptyList()
                fetchedVodChannelsByUrl.value = emptyMap()
                loadedCategories.clear()
                bootstrapCategories.value = emptyList()
                continueInitialTab.value = ContinuePreferenceStore.getLastContinueTab(navController.context)
                unresolvedChannel.value = null
                inMovieRelatedChain.value = false
                xtreamSeriesShows.value = emptyList()
                railVoiceFocusRequester.safeRequestFocus()
                favoriteMediaIds.value = emptySet()
                lastWatchedChannelUrlResolved.value = false
                programmesByChannelUrl.value = emptyMap()
                lastBrowsedChannelCategory.value = null
                favoriteEntities.value = emptyList()
                unavailableCategories.clear()
                effectiveSeriesShows.value = emptyList()
                vodMovieCategories.value = emptyList()
                vodSeriesCategories.value = emptyList()
                vodGenericScanDone.value = false
                vodStatusByMediaId.value = emptyMap()
                selectedDailyVodItem.value = null
                currentVodPlaybackTitle.value = null
                channelSurfHighlightUrl.value = null
                channelSurfCarouselVisible.value = false
                channelSurfHideJob.value?.cancel()
                channelSurfHideJob.value = null
                zoomMode.value = playerZoomMode
                directOpenSettled.value = false
                autoStartUpdateDownload.value = false
            },
            onBootstrapLoaded = { bootstrap, vod, lastCategory, _ ->
                bootstrapCategories.value = bootstrap.categories
                loadedCategories.clear()
                selectedMovieMediaId.value = null
                xtreamSeriesShows.value = vod.series
                recentProgress.value = vod.recentProgress
                unresolvedChannel.value = vod.unresolvedChannel
                vodMovieCategories.value = vod.movieCategories.filter { category ->
                    category !in unavailableCategories
                }
                vodSeriesCategories.value = vod.seriesCategories.filter { category ->
                    category !in unavailableCategories
                }
                vodGenericScanDone.value = vod.genericScanDone
                vodStatusByMediaId.value = vod.vodStatusByMediaId
                selectedDailyVodItem.value = vod.dailyPick
                continueInitialTab.value = lastCategory ?: bootstrap.lastContinueTab
                fullChannelsLoaded.value = false

                coroutineScope.launch {
                    // Series are filled in the background. Each partial list replaces the previous
                    // one, so the series screen fills in while loading continues.
                    val loader = navController.context.playlistLoader()
                    loader.loadXtreamVodSeries { partialSeries ->
                        xtreamSeriesShows.value = partialSeries
                    }
                }

                navController.navigate(bootstrap.initialDestination) {
                    // Activation is removed from the back stack, so Back from the first screen
                    // cannot return to it.
                    popUpTo("activation") { inclusive = true }
                    launchSingleTop = true
                }
                continueInitialTab.value?.let {
                    lastMainDestinationStore.save(AppRoutes.MOVIES)
                    lastChannelCategoryStore.clear()
                }
            },
            onNavigateToAllChannels = {
                val route = currentBackStackEntry.value?.destination?.route
                if (route != AppRoutes.ALL_CHANNELS &&
                    !allChannelsLoading &&
                    !fullChannelsLoaded.value
                ) {
                    // No load is running and the catalogue is incomplete. The loader's state is
                    // reset before the screen opens. Already being on all channels does nothing.
                    val loader = navController.context.playlistLoader()
                    loader.cancelAndResetAllChannelsLoad()
                    navController.navigateToTopLevelRoute(AppRoutes.ALL_CHANNELS)
                } else if (route != AppRoutes.ALL_CHANNELS) {
                    val wasFullyLoaded = fullChannelsLoaded.value
                    if (!wasFullyLoaded) {
                        // Catalogue load was cancelled or failed — restart it.
                        val loader = navController.context.playlistLoader()
                        // The running load is cancelled before the stored tab's category is
                        // requested, so two loads do not write to the channel list together.
                        loader.cancelAndResetAllChannelsLoad()
                        val storedTab = ContinuePreferenceStore.getLastContinueTab(navController.context)
                        loader.loadCategoryChannels(storedTab) { channels.value = it }
                    }
                    // Opening all channels clears the category context, so channel surfing no
                    // longer starts from the last browsed category.
                    lastBrowsedChannelCategory.value = null
                    channelSurfSourceCategory.value = null
                    navController.navigateToTopLevelRoute(AppRoutes.ALL_CHANNELS)
                }
            },
            voiceSearchKeyboardRequestId = voiceSearchKeyboardRequestId.value,
            onVoiceSearchOpenChange     = { voiceSearchBlocking.value = it },
        )
    }

    Box(
        // Swallow key events while voice search is open.
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { voiceSearchBlocking.value },
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The rail is only for wide layouts. Compact layouts get the bottom bar inside the
            // scaffold instead.
            if (!isDenseWidth && showNavigation) {
                SideNavigationRail(
                    selectedRoute = railHighlightRoute,
                    onDestinationSelected = { destination ->
                        // Pause the preview when leaving the channels screen from the rail.
                        if (destination != "channels") {
                            // Pauses as soon as the rail is tapped instead of waiting for the
                            // route-change effect to run.
                            channelPreviewPlayer?.pauseForBackground()
                        }
                        onDestinationSelected(destination)
                    },
                    expiryDays = daysRemaining(playlistExpiresAt.value, System.currentTimeMillis()),
                    expiryTooltipFullText = playlistExpiresAt.value,
                    macAddress = macAddress.value,
                    pendingRoutes = pendingRoutes,
                    profileAction =
                        if (deviceType == DeviceType.PHONE) {
                            {
                                // Only phones get the settings shortcut in the rail. Other device
                                // types pass no profile action.
                                Icon(Icons.Default.Tune, contentDescription = "Settings")
                            }
                        } else {
                            null
                        },
                    requesters = mapOf("voice-search" to railVoiceFocusRequester),
                )
            }
            Scaffold(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                bottomBar = {
                    if (isDenseWidth && showNavigation) {
                        PhoneBottomNavigationBar(
                            selectedDestination = railHighlightRoute,
                            onDestinationSelected = onDestinationSelected,
                            completedDestinations = pendingRoutes,
                        )
                    }
                },
                content = { innerPadding ->
                    // Back on a top-level screen asks before exiting; elsewhere it pops the back stack.
                    BackHandler {
                        // On a top-level screen Back asks before exiting. Elsewhere it pops the
                        // back stack.
                        if (isTopLevelMenuRoute) {
                            showExitConfirmation.value = true
                        } else {
                            navController.popBackStack()
                        }
                    }
                    Column(Modifier.fillMaxSize().padding(innerPadding)) {
                        navHostContent()
                    }
                },
            )
        }

        if (voiceSearchBlocking.value) {
            VoiceSearchBlockingOverlay()
        }
    }

    // The pending update is kept in state during activation and only shown once the user has left
    // that screen.
    val pendingUpdate = updateAvailable.value?.takeIf { currentRoute != "activation" }
    if (pendingUpdate != null) {
        val upgradeFocusRequester = remember { FocusRequester() }
        // Focus starts on Upgrade so a D-pad user can act without first hunting for a button.
        LaunchedEffect(pendingUpdate) {
            upgradeFocusRequester.safeRequestFocus()
        }
        // Keyed on the update, so the checkbox starts unchecked for each new update offered.
        val dontShowAgainChecked = remember(pendingUpdate) { mutableStateOf(false) }
        AlertDialog(
            modifier = Modifier.testTag("update_available_dialog"),
            onDismissRequest = { updateAvailable.value = null },
            title = { Text("Update available") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(pendingUpdate.message())
                    // Android TV gets no "don't show again" option, so there "Not now" only closes
                    // the dialog and never snoozes.
                    if (deviceType != DeviceType.TV) {
                        Row(
                            verticalAlignment      = Alignment.CenterVertically,
                            horizontalArrangement  = Arrangement.Start,
                            modifier               = Modifier.fillMaxWidth(),
                        ) {
                            Checkbox(
                                checked         = dontShowAgainChecked.value,
                                onCheckedChange = { dontShowAgainChecked.value = it },
                            )
                            Text(
                                text     = "Don't show this update again",
                                style    = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.clickable {
                                    // The label toggles the checkbox too, giving a larger touch
                                    // target.
                                    dontShowAgainChecked.value = !dontShowAgainChecked.value
                                },
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    modifier = Modifier.focusRequester(upgradeFocusRequester),
                    onClick  = {
                        autoStartUpdateDownload.value = true
                        navController.navigate(AppRoutes.PROFILE) {
                            launchSingleTop = true
                        }
                        updateAvailable.value = null
                    },
                ) { Text("Upgrade") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (dontShowAgainChecked.value) {
                            // Only this version is snoozed, and only when the box was ticked.
                            // Plain dismissal lets the prompt return.
                            updateSnoozeStore.snooze(pendingUpdate.version)
                        }
                        updateAvailable.value = null
                    },
                ) { Text("Not now") }
            },
        )
    }

    // Only the head of the queue is shown, one at a time. It waits until activation is over and no
    // update dialog is open, so the two dialogs never stack.
    val pendingAnnouncement = announcementQueue.value.firstOrNull()
        ?.takeIf { currentRoute != "activation" && updateAvailable.value == null }

    if (pendingAnnouncement != null) {
        val scrollState = rememberScrollState()
        val bodyFocusRequester = remember { FocusRequester() }
        val okFocusRequester = remember { FocusRequester() }
        val bodyFocused = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // Runs once at first show, with the body unfocused, to put focus on OK. It runs again
        // whenever the body loses focus, so focus never falls out of the dialog.
        LaunchedEffect(bodyFocused.value) {
            if (!bodyFocused.value) {
                okFocusRequester.safeRequestFocus()
            }
        }
        AlertDialog(
            modifier = Modifier.testTag("announcement_dialog"),
            onDismissRequest = { dismissCurrentAnnouncement(announcementCoroutineScope, announcementQueue, announcementApi) },
            title = { Text("Announcement") },
            text = {
                Column(
                    modifier = Modifier
                        .focusRequester(bodyFocusRequester)
                        .onFocusChanged { bodyFocused.value = it.isFocused }
                        // Scroll the body with the D-pad while it has focus.
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Only key-down is handled, so one press scrolls once instead of again
                            // on release.
                            when (event.key) {
                                // Each press scrolls half a viewport, for example 300 px for a 600
                                // px tall body. At the end the key is not consumed, so D-pad focus
                                // can move on to OK.
                                Key.DirectionDown -> if (scrollState.canScrollForward) {
                                    scope.launch { scrollState.animateScrollBy(scrollState.viewportSize / 2f) }
                                    true
                                } else {
                                    false
                                }
                                // Returning false at the top lets the key fall through to normal
                                // focus handling.
                                Key.DirectionUp -> if (scrollState.canScrollBackward) {
                                    scope.launch { scrollState.animateScrollBy(-scrollState.viewportSize / 2f) }
                                    true
                                } else {
                                    false
                                }
                                else -> false
                            }
                        }
                        .focusable()
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text  = pendingAnnouncement.title,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = pendingAnnouncement.body,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    modifier = Modifier.focusRequester(okFocusRequester),
                    onClick  = { dismissCurrentAnnouncement(announcementCoroutineScope, announcementQueue, announcementApi) },
                ) { Text("OK") }
            },
        )
    }

    if (showExitConfirmation.value) {
        // Focus goes to Cancel, not Confirm, so a stray OK press does not close the app.
        val dialogDismissFocusRequester = remember { FocusRequester() }
        val shouldConfirmExit = remember { mutableStateOf(false) }
        // Confirm sets this flag so focus is not pulled back to Cancel while the activity
        // finishes.
        LaunchedEffect(shouldConfirmExit.value) {
            if (!shouldConfirmExit.value) {
                dialogDismissFocusRequester.safeRequestFocus()
            }
        }
        AlertDialog(
            modifier = Modifier.testTag("exit_confirmation_dialog"),
            onDismissRequest = { showExitConfirmation.value = false },
            title            = { Text("Exit") },
            text             = { Text("Do you want to exit the app?") },
            confirmButton    = {
                TextButton(
                    onClick = {
                        shouldConfirmExit.value = true
                        activity?.finish()
                    },
                ) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.focusRequester(dialogDismissFocusRequester),
                    onClick  = {
                        shouldConfirmExit.value = false
                        showExitConfirmation.value = false
                    },
                ) { Text("Cancel") }
            },
        )
    }

    // The dialog shows whenever an action is waiting on the PIN. Confirming unlocks adult content
    // for the current playlist; entering a playlist resets it.
    if (pendingAdultContentAction.value != null) {
        // The action is read and cleared before it runs. The dialog closes, and an action that
        // queues a new PIN request keeps it instead of having it wiped.
        AdultContentPinDialog(
            onConfirm = {
                unlockedAdultContent.value = true
                val action = pendingAdultContentAction.value
                pendingAdultContentAction.value = null
                action?.invoke()
            },
            onDismiss = { pendingAdultContentAction.value = null },
        )
    }
}
