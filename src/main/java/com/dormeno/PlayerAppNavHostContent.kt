/*
 * Composes the app's main shell around one navigation graph. On wide layouts it creates a single
 * shared channel preview player, then pauses or resumes it from both the current route and the
 * activity's start/stop events. It passes that player and many caller-owned state holders into the
 * graph built by NavHostContent. The graph sits in a Scaffold, with a side rail on wide screens or
 * a compact bottom bar otherwise, inside a Box that can swallow key input during voice search.
 * Above it, up to four dialogs can appear: an available update, the head of the announcement queue
 * (only when no update is pending), exit confirmation and the adult-content PIN prompt.
 */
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

/**
 * Declared on BoxWithConstraintsScope so the layout width can be read from maxWidth. Parameters
 * come in two kinds. Plain values decide when the graph is rebuilt. MutableState holders and
 * mutable collections are owned by the caller and shared with the graph and the dialogs here, so
 * writes made in either place are seen by both.
 */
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
    expiresAt: MutableState<String?>,
    playlistExpiresAt: MutableState<String?>,
    playlistLockReason: MutableState<PlaylistLockReason?>,
    macAddress: MutableState<String?>,
    directOpenSettled: MutableState<Boolean>,
    favoriteChannelsFromDb: MutableState<List<Channel>>,
    categoryChannels: MutableState<List<Channel>>,
    channelSurfSourceCategory: MutableState<String?>,
    selectedChannelUrl: MutableState<String?>,
    unlockedAdultContent: MutableState<Boolean>,
    pendingAdultContentAction: MutableState<(() -> Unit)?>,
    voiceSearchKeyboardRequestId: MutableState<Int>,
    voiceSearchBlocking: MutableState<Boolean>,
    channelsVoiceSearchQuery: MutableState<String>,
    selectedMovieMediaId: MutableState<String?>,
    moviesSearchQuery: MutableState<String>,
    selectedSeriesShowKey: MutableState<String?>,
    seriesSearchQuery: MutableState<String>,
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
    // Below the breakpoint, three things change together: no preview player is created, the side
    // rail is hidden, and CompactBottomNavigation is told the layout is compact.
    val isDenseWidth = maxWidth < COMPACT_WIDTH_BREAKPOINT
    // Captured once and used only to build the preview player.
    val context = LocalContext.current
    // Failure state reported by the preview player; the channels screen shows it.
    val previewFailed = remember { mutableStateOf(false) }
    // The shared preview player only exists on wide layouts.
    val channelPreviewPlayer: ExoChannelPreviewPlayer? = if (isDenseWidth) {
        // On dense layouts nothing previews, so every later use of the player is null-safe and
        // becomes a no-op.
        null
    } else {
        // This remember has no keys and lives only in this branch. If the width drops below the
        // breakpoint, the instance is forgotten; widening again creates a fresh player.
        remember {
            // The failure callback is the only writer of previewFailed here. The graph receives
            // the holder as previewFailedState.
            ExoChannelPreviewPlayer(context) { failed ->
                previewFailed.value = failed
            }
        }
    }
    // Only wide layouts get the keep-screen-on hook, because only they have a player.
    if (channelPreviewPlayer != null) {
        // Keep the display on while the preview is playing.
        KeepScreenOnWhilePlaying(channelPreviewPlayer.player)
    }
    // Keyed on the player instance. When the width turns dense, the key becomes null and onDispose
    // releases the previous player. Leaving composition also releases it.
    DisposableEffect(channelPreviewPlayer) {
        // Runs with the player captured when the effect started, so the instance being replaced is
        // the one released.
        onDispose {
            // Null on dense layouts, so there is nothing to release.
            channelPreviewPlayer?.release()
        }
    }
    // Keying the observer effect on the owner moves the observer if the lifecycle owner changes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is registered once per player and owner. These updated-state wrappers let it
    // read the latest route and loading flag without re-registering on every recomposition.
    val currentRouteState = rememberUpdatedState(currentRoute)
    // While the channels catalog is still loading, a return to the foreground must not start the
    // preview on the channels route.
    val channelsCatalogLoadingState = rememberUpdatedState(channelsCatalogLoading)
    // Pairs with the LaunchedEffect below: this one reacts to background and foreground
    // transitions, that one to route changes while in the foreground.
    DisposableEffect(channelPreviewPlayer, lifecycleOwner) {
        // A DisposableEffect must end in onDispose, so the no-player case returns an empty one.
        if (channelPreviewPlayer == null) return@DisposableEffect onDispose { }
        // Only ON_STOP and ON_START matter; every other event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Stopping the activity always pauses the preview, whatever screen is showing.
                Lifecycle.Event.ON_STOP -> channelPreviewPlayer.pauseForBackground()
                // Returning to the foreground resumes only where the preview belongs. Any other
                // route stays paused.
                Lifecycle.Event.ON_START -> {
                    // Read through the updated state, so this is the route at the moment of
                    // ON_START, not at registration.
                    val currentRouteName = currentRouteState.value
                    // For example, coming back on "channels" with the catalog loaded resumes
                    // playback, while coming back on "movies" leaves it paused.
                    if ((currentRouteName == "channels" && !channelsCatalogLoadingState.value) || currentRouteName == "player/{url}") {
                        // Paired with pauseForBackground above.
                        channelPreviewPlayer.resumeFromBackground()
                    }
                }
                else -> Unit
            }
        }
        // Added here and removed in onDispose, so an observer never outlives its player or owner.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Runs before a new observer is added when either key changes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val previewPlayerProvider: (@Composable (Modifier) -> Unit)? = channelPreviewPlayer?.let { player ->
        @Composable { modifier: Modifier ->
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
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

    // Non-null only on the player route. Other screens pass null, which the route effect below
    // never reads for them.
    val playerRouteUrl = if (currentRoute == "player/{url}") {
        // The nav argument is URL-encoded, so it is decoded before use, for example "a%20b"
        // becomes "a b". A missing argument becomes an empty string, which keeps the preview from
        // resuming.
        Uri.decode(navController.currentBackStackEntry?.arguments?.getString("url") ?: "")
    } else {
        // Null marks "not on the player route" for the effect keys.
        null
    }

    // Keep the shared preview player running only on the channels and player screens.
    LaunchedEffect(currentRoute, playerRouteUrl, channelPreviewPlayer, channelsCatalogLoading) {
        // On dense layouts there is no player, so the effect does nothing.
        val player = channelPreviewPlayer ?: return@LaunchedEffect
        // The effect reruns when the route, decoded URL or loading flag changes. For example, when
        // loading turns false while on "channels", the preview resumes; navigating to any unlisted
        // route pauses it.
        when (currentRoute) {
            "channels" -> if (!channelsCatalogLoading) player.resumeFromBackground()
            "player/{url}" -> if (!playerRouteUrl.isNullOrEmpty()) player.resumeFromBackground()
            else -> player.pauseForBackground()
        }
    }

    // The preview's surface follows its engine: ExoPlayer's view, or VLC's layout once it escalates.
    val previewSurface = remember(channelPreviewPlayer) { channelPreviewPlayer?.let(::PreviewSurface) }

    // The graph is built again only when one of its plain values changes: a new instance gives the
    // NavHost a new graph, and the holders it takes carry every other change.
    val graph = remember(
        channelsCatalogLoading, liveChannels, orderedAllChannels, deviceType, allChannelsLoading, channelPreviewPlayer,
        effectiveMovieItems, vodCatalogComplete, playerZoomMode, isInPictureInPictureMode,
    ) {
        // Holders are passed as objects, not their current values, so screens inside the graph
        // read and write live state without a rebuild. The preview surface is wrapped in a
        // null-safe lambda, so on dense layouts it draws nothing.
        NavHostContent(
            navController = navController,
            activationFlowController = activationFlowController,
            lastMainDestinationStore = lastMainDestinationStore,
            lastChannelCategoryStore = lastChannelCategoryStore,
            lastWatchedUrlStore = lastWatchedUrlStore,
            coroutineScope = coroutineScope,
            progressRepository = progressRepository,
            castController = castController,
            xtreamInfoApi = xtreamInfoApi,
            channelsCatalogLoading = channelsCatalogLoading,
            liveChannels = liveChannels,
            orderedAllChannelsState = orderedAllChannels,
            deviceType = deviceType,
            allChannelsLoading = allChannelsLoading,
            favoritesDao = favoritesDao,
            previewPlayer = channelPreviewPlayer,
            previewSurface = { modifier -> previewSurface?.invoke(modifier) },
            channelCategoryLoadMutex = channelCategoryLoadMutex,
            channelCategoryLoadJobs = channelCategoryLoadJobs,
            effectiveMovieItems = effectiveMovieItems,
            vodCatalogComplete = vodCatalogComplete,
            loadedVodCategories = loadedVodCategories,
            vodCategoryLoadMutex = vodCategoryLoadMutex,
            vodCategoryLoadJobs = vodCategoryLoadJobs,
            openTrailer = openTrailer,
            currentBackStackEntryState = currentBackStackEntry,
            playerZoomMode = playerZoomMode,
            isInPictureInPictureMode = isInPictureInPictureMode,
            onPipMediaStateChanged = onPipMediaStateChanged,
            registerPipMediaHandlers = registerPipMediaHandlers,
            playerZoomPreferenceStore = playerZoomPreferenceStore,
            appVersionApi = appVersionApi,
            channelsState = channels,
            fullChannelsLoadedState = fullChannelsLoaded,
            continueInitialTabState = continueInitialTab,
            isTransitioningFromActivationState = isTransitioningFromActivation,
            expiresAtState = expiresAt,
            playlistExpiresAtState = playlistExpiresAt,
            playlistLockReasonState = playlistLockReason,
            macAddressState = macAddress,
            directOpenSettledState = directOpenSettled,
            favoriteChannelsFromDbState = favoriteChannelsFromDb,
            categoryChannelsState = categoryChannels,
            channelSurfSourceCategoryState = channelSurfSourceCategory,
            selectedChannelUrlState = selectedChannelUrl,
            unlockedAdultContentState = unlockedAdultContent,
            pendingAdultContentActionState = pendingAdultContentAction,
            voiceSearchKeyboardRequestIdState = voiceSearchKeyboardRequestId,
            voiceSearchBlockingState = voiceSearchBlocking,
            channelsVoiceSearchQueryState = channelsVoiceSearchQuery,
            selectedMovieMediaIdState = selectedMovieMediaId,
            moviesSearchQueryState = moviesSearchQuery,
            selectedSeriesShowKeyState = selectedSeriesShowKey,
            seriesSearchQueryState = seriesSearchQuery,
            recentProgressState = recentProgress,
            vodCategoryItemsState = vodCategoryItems,
            fetchedVodChannelsByUrlState = fetchedVodChannelsByUrl,
            loadedCategories = loadedCategories,
            bootstrapCategoriesState = bootstrapCategories,
            unresolvedChannelState = unresolvedChannel,
            inMovieRelatedChainState = inMovieRelatedChain,
            xtreamSeriesShowsState = xtreamSeriesShows,
            railVoiceFocusRequester = railVoiceFocusRequester,
            favoriteMediaIdsState = favoriteMediaIds,
            previewFailedState = previewFailed,
            lastWatchedChannelUrlResolvedState = lastWatchedChannelUrlResolved,
            programmesByChannelUrlState = programmesByChannelUrl,
            lastBrowsedChannelCategoryState = lastBrowsedChannelCategory,
            favoriteEntitiesState = favoriteEntities,
            unavailableCategories = unavailableCategories,
            effectiveSeriesShowsState = effectiveSeriesShows,
            vodMovieCategoriesState = vodMovieCategories,
            vodSeriesCategoriesState = vodSeriesCategories,
            vodGenericScanDoneState = vodGenericScanDone,
            vodStatusByMediaIdState = vodStatusByMediaId,
            selectedDailyVodItemState = selectedDailyVodItem,
            currentVodPlaybackTitleState = currentVodPlaybackTitle,
            channelSurfHighlightUrlState = channelSurfHighlightUrl,
            channelSurfCarouselVisibleState = channelSurfCarouselVisible,
            channelSurfHideJobState = channelSurfHideJob,
            zoomModeState = zoomMode,
            autoStartUpdateDownloadState = autoStartUpdateDownload,
        )
    }
    // Wraps the graph's invocation as a composable lambda so NavHostScaffoldContent can place it
    // inside the Scaffold padding.
    val navHostContent: @Composable () -> Unit = { graph() }

    // onPreviewKeyEvent sees keys before any child. Returning the blocking flag consumes every key
    // while it is true and lets all keys through when it is false.
    Box(
        // Swallow key events while voice search is open.
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { voiceSearchBlocking.value },
    ) {
        // Row order puts the rail at the start. The Scaffold takes the remaining width through
        // weight(1f).
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The rail appears only on wide layouts when navigation is visible. On dense layouts
            // the Scaffold's bottom bar handles navigation instead.
            if (!isDenseWidth && showNavigation) {
                // Expiry days are computed on each recomposition from the stored expiry and the
                // current clock. The voice-search entry is registered with the same FocusRequester
                // the graph receives, so screens can move focus back to it.
                SideNavigationRail(
                    selectedRoute = railHighlightRoute,
                    onDestinationSelected = { destination ->
                        // Pause the preview when leaving the channels screen from the rail.
                        if (destination != "channels") {
                            // Runs before the caller's handler, so the preview stops before the
                            // destination changes.
                            channelPreviewPlayer?.pauseForBackground()
                        }
                        onDestinationSelected(destination)
                    },
                    expiryDays = daysRemaining(playlistExpiresAt.value, System.currentTimeMillis()),
                    playlistExpiresAt = playlistExpiresAt.value,
                    macAddress = macAddress.value,
                    pendingRoutes = pendingRoutes,
                    content =
                        if (deviceType == DeviceType.PHONE) {
                            {
                                // On phones the rail gets an extra settings icon as trailing
                                // content.
                                Icon(Icons.Default.Tune, contentDescription = "Settings")
                            }
                        } else {
                            // Other device types pass null, so the rail shows no extra content.
                            null
                        },
                    requesters = mapOf("voice-search" to railVoiceFocusRequester),
                )
            }
            // The bottom bar gets the same compact and visibility flags as the rail condition
            // above. It decides for itself whether to render.
            Scaffold(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                bottomBar = {
                    CompactBottomNavigation(
                        isCompact = isDenseWidth,
                        showNavigation = showNavigation,
                        railHighlightRoute = railHighlightRoute,
                        onDestinationSelected = onDestinationSelected,
                        pendingRoutes = pendingRoutes,
                    )
                },
                content = { innerPadding ->
                    // Back on a top-level screen asks before exiting; elsewhere it pops the back stack.
                    NavHostScaffoldContent(
                        innerPadding = innerPadding,
                        navHostContent = navHostContent,
                        isTopLevelMenuRoute = isTopLevelMenuRoute,
                        navController = navController,
                        showExitConfirmation = showExitConfirmation,
                    )
                },
            )
        }

        // Drawn after the Row inside the same Box, so the overlay covers the whole shell while key
        // events are swallowed.
        if (voiceSearchBlocking.value) {
            // Shown and hidden by the same flag that blocks keys.
            VoiceSearchBlockingOverlay()
        }
    }

    // The update response stays stored while the activation route is showing and the dialog
    // appears once the route changes. Clearing updateAvailable is what closes it.
    val pendingUpdate = updateAvailable.value?.takeIf { currentRoute != "activation" }
    if (pendingUpdate != null) {
        // Remembered inside the branch, so each appearance of the dialog gets a new requester.
        val upgradeFocusRequester = remember { FocusRequester() }
        // Keyed on the response, so each new update result moves focus to the confirm button
        // again.
        LaunchedEffect(pendingUpdate) {
            requestUpdateConfirmFocus(upgradeFocusRequester)
        }
        // Keyed on the response, so the "don't show again" choice starts unchecked for every new
        // update.
        val dontShowAgainChecked = remember(pendingUpdate) { mutableStateOf(false) }
        // Dismissing clears the shared holder. That removes this dialog and also lets a queued
        // announcement appear.
        AlertDialog(
            modifier = Modifier.testTag("update_available_dialog"),
            onDismissRequest = { updateAvailable.value = null },
            title = { Text("Update available") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A response without notes shows an empty body instead of failing.
                    Text(pendingUpdate.notes.orEmpty())
                    // TV layouts get no checkbox, so the snooze flag stays false there and
                    // dismissing never snoozes.
                    if (deviceType != DeviceType.TV) {
                        Row(
                            verticalAlignment      = Alignment.CenterVertically,
                            horizontalArrangement  = Arrangement.Start,
                            modifier               = Modifier.fillMaxWidth(),
                        ) {
                            // The checkbox and its label write the same state that the dismiss
                            // button reads.
                            Checkbox(
                                checked         = dontShowAgainChecked.value,
                                onCheckedChange = { dontShowAgainChecked.value = it },
                            )
                            // The label is clickable too, which makes the whole row toggle the
                            // choice.
                            Text(
                                text     = "Don't show this update again",
                                style    = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.clickable {
                                    // Inverts the current value, so the label behaves like tapping
                                    // the box.
                                    dontShowAgainChecked.value = !dontShowAgainChecked.value
                                },
                            )
                        }
                    }
                }
            },
            confirmButton = {
                UpdateConfirmButton(
                    updateConfirmFocusRequester = upgradeFocusRequester,
                    navController = navController,
                    updateAvailable = updateAvailable,
                    autoStartUpdateDownload = autoStartUpdateDownload,
                )
            },
            dismissButton = {
                UpdateDismissButton(
                    snoozeChecked = dontShowAgainChecked,
                    updateSnoozeStore = updateSnoozeStore,
                    updateAvailable = updateAvailable,
                )
            },
        )
    }

    // Only the head of the queue is shown. It is held back on activation and while the update
    // dialog is up, so the two dialogs never overlap.
    val pendingAnnouncement = announcementQueue.value.firstOrNull()
        ?.takeIf { currentRoute != "activation" && updateAvailable.value == null }

    // An empty queue shows nothing. Removing the head through dismissal brings up the next entry.
    if (pendingAnnouncement != null) {
        // Shared with the message content so it can scroll long text.
        val scrollState = rememberScrollState()
        // Given to the message body, which takes focus first.
        val bodyFocusRequester = remember { FocusRequester() }
        // Handed both to the dismiss button and to the focus effect below.
        val okFocusRequester = remember { FocusRequester() }
        // This scope is cancelled when the dialog leaves composition, so it is only used for
        // scrolling the message.
        val scope = rememberCoroutineScope()
        // The message takes focus first; Down at its end hands focus on to the dismiss button.
        val dismissFocusRequested = remember(pendingAnnouncement.id) { mutableStateOf(false) }
        // The flag is reset for each new announcement id. The effect reruns whenever the flag
        // flips, receiving both the requester and the flag.
        LaunchedEffect(dismissFocusRequested.value) {
            // Runs on the first show and again after the message content sets the flag.
            requestAnnouncementDismissFocus(okFocusRequester, dismissFocusRequested)
        }
        // Dismissal runs in the caller-supplied announcement scope, not the dialog's own scope,
        // which ends with the dialog. Both content builders return composable lambdas that are
        // invoked immediately.
        AlertDialog(
            modifier = Modifier.testTag("announcement_dialog"),
            onDismissRequest = { dismissCurrentAnnouncement(announcementCoroutineScope, announcementQueue, announcementApi) },
            title = { Text("Announcement") },
            text = {
                AnnouncementMessageContent(
                    announcement = pendingAnnouncement,
                    scrollState = scrollState,
                    textFocusRequester = bodyFocusRequester,
                    scrollScope = scope,
                    dismissFocusRequested = dismissFocusRequested,
                )()
            },
            confirmButton = {
                AnnouncementDismissButtonContent(
                    focusRequester = okFocusRequester,
                    scope = announcementCoroutineScope,
                    api = announcementApi,
                    queue = announcementQueue,
                )()
            },
        )
    }

    // The flag is shared with NavHostScaffoldContent, which sets it on Back at top level. Clearing
    // it hides the dialog.
    if (showExitConfirmation.value) {
        // Focus goes to Cancel, not Exit, so a stray OK press does not close the app.
        val dialogDismissFocusRequester = remember { FocusRequester() }
        // Remembered inside the branch, so each new appearance of the dialog starts with
        // navigation not yet started.
        val exitDialogNavigationStarted = remember { mutableStateOf(false) }
        // A key press inside the dialog sets this flag so focus is not pulled back to Cancel.
        LaunchedEffect(exitDialogNavigationStarted.value) {
            // Reruns whenever the flag changes, receiving it so focus is only requested while no
            // key navigation has begun.
            requestCancelFocusIfNotNavigating(dialogDismissFocusRequester, exitDialogNavigationStarted)
        }
        // Tapping outside or pressing Back only hides the dialog. Exiting happens solely through
        // the confirm button, which receives a possibly null activity.
        AlertDialog(
            modifier = Modifier.testTag("exit_confirmation_dialog"),
            onDismissRequest = { showExitConfirmation.value = false },
            title            = { Text("Exit") },
            text             = { Text("Do you want to exit the app?") },
            confirmButton    = {
                ExitConfirmConfirmButton(activity, exitDialogNavigationStarted)
            },
            dismissButton = {
                ExitConfirmCancelButton(dialogDismissFocusRequester, exitDialogNavigationStarted, showExitConfirmation)
            },
        )
    }

    // Screens set a pending action to ask for the PIN. A non-null value keeps the prompt open.
    if (pendingAdultContentAction.value != null) {
        // On confirm, the action is read and the slot cleared before it runs, so an action that
        // queues another PIN request is not wiped out. Dismissal drops the action without running
        // it and leaves the lock as it was.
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
