/*
 * Renders the live player route for one channel url and lays a channel-surf carousel over the
 * video. The invoke composable picks the video source. If the preview player is already on this
 * url, its VLC engine or ExoPlayer is used; otherwise a PlayerScreen builds its own player. Keys,
 * taps and horizontal drags go to the top-level helpers below. These move a highlight through the
 * surf list, show the carousel with a four-second hide timer and, on confirmation, switch the
 * preview to the chosen url and replace the current player entry in navigation. Carousel state
 * lives in MutableState holders passed in from outside, so the composable and the helpers read and
 * write the same values.
 */
package com.dormeno

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.cast.DeviceType
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.data.PlayerZoomMode
import com.dormeno.data.PlayerZoomPreferenceStore
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ChannelSurfCarousel
import com.dormeno.player.ExoChannelPreviewPlayer
import com.dormeno.player.PipMediaHandlers
import com.dormeno.player.PipMediaState
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.PlayerScreen
import com.dormeno.player.VlcPlayerEngine
import com.dormeno.player.ZoomToggleButton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Bundles the states, stores and callbacks the route needs, so invoke only takes the per-entry
 * navigation arguments. The MutableState fields are shared references, so any write through them
 * reaches every other holder of the same state objects.
 */
internal class LivePlayerRouteContent(
    private val previewPlayer: ExoChannelPreviewPlayer?,
    private val orderedAllChannels: State<List<Channel>>,
    private val activationFlowController: ActivationFlowController,
    private val coroutineScope: CoroutineScope,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val progressRepository: PlaybackProgressRepository,
    private val navController: NavHostController,
    private val currentBackStackEntry: State<NavBackStackEntry?>,
    private val categoryChannels: MutableState<List<Channel>>,
    private val channelSurfSourceCategory: MutableState<String?>,
    private val channelSurfHighlightUrl: MutableState<String?>,
    private val channelSurfCarouselVisible: MutableState<Boolean>,
    private val channelSurfHideJob: MutableState<Job?>,
    private val selectedChannelUrl: MutableState<String?>,
    private val playerZoomMode: PlayerZoomMode,
    private val isInPictureInPictureMode: Boolean,
    private val onPipMediaStateChanged: (PipMediaState) -> Unit,
    private val registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
    private val deviceType: DeviceType,
    private val playerZoomPreferenceStore: PlayerZoomPreferenceStore,
    private val zoomMode: MutableState<PlayerZoomMode>
) {
    /**
     * Called for each player back-stack entry. During an animated transition the entering and
     * leaving entries can both be composed, and each one decides from its own url whether it shows
     * video.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Navigation has already reversed the Uri.encode applied when navigating in confirmChannel.
        val url = backStackEntry.arguments?.getString("url") ?: ""
        // Compared by identity with the live back-stack entry, so only the visible route builds a
        // player for a url the preview is not already on.
        val isCurrentEntry = currentBackStackEntry.value == backStackEntry
        // The preview's ExoPlayer once the player screen has let go of it; it is not reused afterwards.
        val handedOffPlayer = remember(url) { mutableStateOf<ExoPlayer?>(null) }
        // False when previewPlayer is null, because the url is never null here.
        val previewIsOnThisUrl = previewPlayer?.currentPlayingUrl == url
        val previewIsVlc = previewPlayer?.usingVlc == true
        // Becomes true once PlayerScreen reports that it detached the preview's ExoPlayer. That
        // stops the same instance from being handed to a second PlayerScreen, and the route then
        // falls back to a url-based screen.
        val samePlayerInstance = handedOffPlayer.value === previewPlayer?.player
        // The VLC engine is used only when the preview runs VLC on this exact url. It never comes
        // together with exoPlayer, because exoPlayer requires !previewIsVlc.
        val vlcEngine = if (previewIsVlc && previewIsOnThisUrl) previewPlayer?.currentVlcEngine else null
        // Non-null only when the preview is on this url, uses ExoPlayer and has not yet been
        // handed off.
        val exoPlayer = if (previewIsOnThisUrl && !samePlayerInstance && !previewIsVlc) previewPlayer?.player else null
        // Re-runs whenever the chosen source changes, so the preview is marked active again each
        // time it starts feeding this route.
        LaunchedEffect(previewIsOnThisUrl, exoPlayer, vlcEngine) {
            syncPreviewPlayback(previewIsOnThisUrl, exoPlayer, vlcEngine, previewPlayer)
        }
        val context = LocalContext.current
        // The key Unit makes this run once per composition of the route. When the route leaves
        // composition, the activity goes back to the system's default orientation, whatever the
        // player screen set.
        DisposableEffect(Unit) {
            onDispose {
                (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        // The states are keyed on url, so navigating to another channel starts with no confirmed
        // channel, an empty surf list and no player reference from the old url.
        val confirmedChannel = remember(url) { mutableStateOf<Channel?>(null) }
        val surfChannels = remember(url) { mutableStateOf<List<Channel>>(emptyList()) }
        // The player the screen creates itself when the preview isn't playing this url.
        val internalPlayerForUrl = remember(url) { mutableStateOf<ExoPlayer?>(null) }
        // Rebuilds the surf list whenever the url, the category list, the source category or the
        // full ordered list changes.
        LaunchedEffect(url, categoryChannels.value, channelSurfSourceCategory.value, orderedAllChannels.value) {
            CategoryChannelsLoader(
                activationFlowController, url, categoryChannels, confirmedChannel, channelSurfSourceCategory,
                orderedAllChannels, surfChannels,
            )()
        }
        // Falls back to the confirmed channel when there is no highlight or the highlighted url is
        // not in the surf list. It is null only when neither url is found.
        val highlightedChannel = remember(channelSurfHighlightUrl.value, surfChannels.value, confirmedChannel.value) {
            surfChannels.value.firstOrNull { it.url == channelSurfHighlightUrl.value } ?: confirmedChannel.value
        }
        // Focus is requested on every url change, so the Box receives D-pad keys right after each
        // channel switch.
        val requester = remember { FocusRequester() }
        LaunchedEffect(url) {
            requester.requestFocus()
        }
        val density = LocalDensity.current
        // The drag distance that counts as one step. At a density of 2.0 it is 96 px, so a 250 px
        // swipe moves the highlight two channels.
        val touchSlopPx = remember(density) { with(density) { 48.dp.toPx() } }
        // A plain local var, reset at the start of each drag and after every step.
        var dragDistance = 0f
        Box(
            Modifier.fillMaxSize().focusRequester(requester).focusable().onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown events are handled, so one press moves the highlight once instead
                // of again on release.
                when (event.key) {
                    // Up moves to the previous channel in the surf list. The key is consumed even
                    // at the list's start, where moveHighlight does nothing.
                    Key.DirectionUp -> {
                        moveHighlight(channelSurfHighlightUrl, confirmedChannel, surfChannels, channelSurfCarouselVisible, coroutineScope, channelSurfHideJob, -1)
                        true
                    }
                    // Down moves to the next channel. Like Up, it is always consumed.
                    Key.DirectionDown -> {
                        moveHighlight(channelSurfHighlightUrl, confirmedChannel, surfChannels, channelSurfCarouselVisible, coroutineScope, channelSurfHideJob, 1)
                        true
                    }
                    // Consumed only while the carousel is open; otherwise the key falls through to
                    // the player underneath.
                    Key.DirectionCenter, Key.Enter -> {
                        if (channelSurfCarouselVisible.value) {
                            confirmHighlight(
                                highlightedChannel, previewPlayer, navController, channelSurfHideJob,
                                channelSurfCarouselVisible, channelSurfHighlightUrl, confirmedChannel,
                                internalPlayerForUrl, lastWatchedUrlStore, lastMainDestinationStore,
                                coroutineScope, selectedChannelUrl, progressRepository
                            )
                            true
                        } else {
                            false
                        }
                    }
                    // The first Back closes an open carousel without leaving. When the carousel is
                    // closed, Back is not consumed and goes on to normal back handling.
                    Key.Back -> {
                        if (channelSurfCarouselVisible.value) {
                            cancelHighlight(channelSurfHideJob, channelSurfCarouselVisible, channelSurfHighlightUrl)
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }.pointerInput(Unit) {
                // A tap opens the carousel or closes it and clears the highlight.
                detectTapGestures(onTap = {
                    toggleCarouselOnTap(channelSurfCarouselVisible, channelSurfHideJob, channelSurfHighlightUrl, coroutineScope)
                })
            }.pointerInput(Unit) {
                // Any touch while the carousel is shown keeps it open a little longer.
                awaitEachGesture {
                    // requireUnconsumed = false lets this handler see a press that the tap or drag
                    // detectors have already consumed. Every touch then extends the hide timer.
                    awaitFirstDown(requireUnconsumed = false)
                    if (channelSurfCarouselVisible.value) {
                        resetHideTimer(coroutineScope, channelSurfHideJob, channelSurfCarouselVisible)
                    }
                }
            }.pointerInput(Unit) {
                // A leftward drag (negative amount) moves to the next channel and a rightward drag
                // to the previous one. Each full 48 dp step moves the highlight once.
                detectHorizontalDragGestures(
                    onDragStart = { dragDistance = 0f },
                    onHorizontalDrag = { _, dragAmount ->
                        dragDistance += dragAmount
                        if (abs(dragDistance) >= touchSlopPx) {
                            moveHighlight(
                                channelSurfHighlightUrl, confirmedChannel, surfChannels, channelSurfCarouselVisible,
                                coroutineScope, channelSurfHideJob, if (dragDistance < 0f) 1 else -1
                            )
                            dragDistance = 0f
                        }
                    }
                )
            }
        ) {
            // A non-current entry keeps showing video only when the preview is on its url.
            // Otherwise it draws an empty box, so a leaving entry does not create a second player.
            if (isCurrentEntry || previewIsOnThisUrl) {
                if (vlcEngine == null) {
                    if (exoPlayer != null) {
                        // Plays on the preview's own ExoPlayer. onPlayerDetached stores that
                        // player, which flips samePlayerInstance and moves this route to the
                        // url-based branch.
                        PlayerScreen(
                            player = exoPlayer,
                            showBackButton = false,
                            zoomMode = zoomMode.value,
                            onPlayerDetached = { handedOffPlayer.value = it },
                            isInPictureInPictureMode = isInPictureInPictureMode,
                            onPipMediaStateChanged = onPipMediaStateChanged,
                            registerPipMediaHandlers = registerPipMediaHandlers
                        )
                    } else {
                        // Creates a player for the url. It is stored so that confirmChannel can
                        // silence it when the route switches channels.
                        PlayerScreen(
                            url = url,
                            showBackButton = false,
                            zoomMode = zoomMode.value,
                            isInPictureInPictureMode = isInPictureInPictureMode,
                            onPipMediaStateChanged = onPipMediaStateChanged,
                            registerPipMediaHandlers = registerPipMediaHandlers,
                            onPlayerCreated = { player -> internalPlayerForUrl.value = player }
                        )
                    }
                } else {
                    // The VLC output has no PlayerScreen, so background pause and resume are wired
                    // here from the host lifecycle.
                    val lifecycleOwner = LocalLifecycleOwner.current
                    // Re-registers if the preview player or the lifecycle owner changes. The
                    // observer is removed on dispose so a stale one does not keep pausing the
                    // preview.
                    DisposableEffect(previewPlayer, lifecycleOwner) {
                        val observer = LifecycleEventObserver { _, event ->
                            when (event) {
                                Lifecycle.Event.ON_STOP -> previewPlayer?.pauseForBackground()
                                Lifecycle.Event.ON_START -> previewPlayer?.resumeFromBackground()
                                else -> Unit
                            }
                        }
                        lifecycleOwner.lifecycle.addObserver(observer)
                        onDispose {
                            lifecycleOwner.lifecycle.removeObserver(observer)
                        }
                    }
                    // The engine is attached once, when the view is created, and detached when the
                    // view is released. vlcEngine is non-null throughout this branch.
                    AndroidView(
                        factory = { ctx ->
                            VLCVideoLayout(ctx).also {
                                vlcEngine.attachTo(it)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = {
                            vlcEngine.detach()
                        }
                    )
                }
            } else {
                Box(Modifier.fillMaxSize())
            }
            // The carousel is hidden in picture-in-picture mode. It also needs more than one
            // channel, because with a single entry there is nothing to surf to.
            if (!isInPictureInPictureMode && channelSurfCarouselVisible.value && highlightedChannel != null && surfChannels.value.size > 1) {
                ChannelSurfCarousel(
                    surfChannels.value,
                    highlightedChannel,
                    Modifier.align(Alignment.BottomCenter),
                    { channel ->
                        confirmChannel(
                            previewPlayer, navController, channelSurfHideJob, channelSurfCarouselVisible,
                            channelSurfHighlightUrl, confirmedChannel, internalPlayerForUrl,
                            lastWatchedUrlStore, lastMainDestinationStore, coroutineScope,
                            selectedChannelUrl, progressRepository, channel
                        )
                    }
                )
            }
            // The back and zoom controls appear only on phones, and only while the carousel is
            // open.
            if (!isInPictureInPictureMode && deviceType == DeviceType.PHONE && channelSurfCarouselVisible.value) {
                Icon(
                    Icons.Filled.ArrowBack,
                    "Voltar",
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(16.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.6f))
                        .testTag("player_back_button")
                        .clickable { navController.popBackStack() }
                        .padding(12.dp),
                    tint = Color.White
                )
                ZoomToggleButton(
                    zoomMode.value,
                    {
                        // Moves to the next zoom mode, then applies and stores it through the
                        // preference store.
                        val newMode = zoomMode.value.next()
                        zoomMode.setZoomMode(playerZoomPreferenceStore, newMode)
                    },
                    Modifier.align(Alignment.TopEnd)
                )
            }
        }
    }
}

/**
 * Does nothing unless the preview is playing this url and provides either an ExoPlayer or a VLC
 * engine.
 */
private fun syncPreviewPlayback(playing: Boolean, exoPlayer: ExoPlayer?, vlcEngine: VlcPlayerEngine?, previewPlayer: ExoChannelPreviewPlayer?) {
    if (!playing || (exoPlayer == null && vlcEngine == null)) {
        return
    }
    previewPlayer?.setActive(true)
}

// Surfs within the source category when it holds this url, otherwise across all channels.
private fun loadCategoryChannels(
    url: String, categoryChannels: MutableState<List<Channel>>,
    orderedAllChannels: State<List<Channel>>, confirmedChannel: MutableState<Channel?>,
    surfChannels: MutableState<List<Channel>>
) {
    // Example: if categoryChannels holds A and B and the url is C, the category does not contain
    // C, so the full list is used. If C is in neither list, confirmedChannel becomes null.
    val source = categoryChannels.value.takeIf { list -> list.any { it.url == url } }
        ?: orderedAllChannels.value
    surfChannels.value = source
    confirmedChannel.value = source.firstOrNull { it.url == url }
}

/**
 * Only one hide job exists at a time. Each call cancels the pending one and starts a fresh
 * four-second countdown. The timeout only hides the carousel, so the highlight url stays set until
 * it is cancelled or confirmed.
 */
internal fun resetHideTimer(scope: CoroutineScope, hideJob: MutableState<Job?>, visible: MutableState<Boolean>) {
    val job = hideJob.value
    if (job != null) {
        job.cancel()
    }
    hideJob.value = scope.launch {
        delay(4000L)
        visible.value = false
    }
}

/**
 * The highlight moves by offset through the given list without wrapping. Example: with five
 * channels and the highlight at index 2, an offset of +1 highlights index 3. At index 0, an offset
 * of -1 is ignored, and the carousel is neither shown nor its timer extended.
 */
internal fun moveHighlight(
    highlightUrl: MutableState<String?>, confirmedChannel: MutableState<Channel?>,
    categoryChannels: MutableState<List<Channel>>, carouselVisible: MutableState<Boolean>,
    scope: CoroutineScope, hideJob: MutableState<Job?>, offset: Int
) {
    // With no highlight yet, the move starts from the confirmed channel. Without either, nothing
    // happens.
    val currentUrl = highlightUrl.value ?: confirmedChannel.value?.url ?: return
    val list = categoryChannels.value
    val currentIndex = list.indexOfFirst { it.url == currentUrl }
    // Nothing happens if the current url is not in the list, for example after the list has
    // changed.
    if (currentIndex < 0) return
    val targetIndex = currentIndex + offset
    if (targetIndex in 0..list.lastIndex) {
        highlightUrl.value = list[targetIndex].url
        carouselVisible.value = true
        resetHideTimer(scope, hideJob, carouselVisible)
    }
}

/**
 * Always closes the carousel and clears the highlight first. That way, choosing the channel that
 * is already playing simply dismisses the carousel.
 */
private fun confirmChannel(
    previewPlayer: ExoChannelPreviewPlayer?, navController: NavHostController, hideJob: MutableState<Job?>,
    carouselVisible: MutableState<Boolean>, highlightUrl: MutableState<String?>,
    confirmedChannel: MutableState<Channel?>, internalPlayerForUrl: MutableState<ExoPlayer?>,
    lastWatchedUrlStore: LastWatchedUrlStore, lastMainDestinationStore: LastMainDestinationStore,
    scope: CoroutineScope, selectedChannelUrl: MutableState<String?>,
    progressRepository: PlaybackProgressRepository, channel: Channel
) {
    val hideJobVal = hideJob.value
    if (hideJobVal != null) {
        hideJobVal.cancel()
    }
    carouselVisible.value = false
    highlightUrl.value = null
    if (channel.url == confirmedChannel.value?.url) {
        return
    }
    // Silences the player this route created itself, because it keeps running while the new route
    // comes in.
    internalPlayerForUrl.value?.volume = 0.0f
    // The preview starts on the new url before navigating. The next route then sees
    // previewIsOnThisUrl and can reuse that player.
    previewPlayer?.play(channel.url)
    recordChannelAccess(lastWatchedUrlStore, lastMainDestinationStore, scope, selectedChannelUrl, progressRepository, channel)
    // The url is encoded to match the decoding noted in invoke. popUpTo with inclusive removes the
    // current player entry, so each switch replaces it instead of stacking player routes.
    navController.navigate("player/${Uri.encode(channel.url)}") {
        popUpTo("player/{url}") {
            inclusive = true
        }
    }
}

/**
 * The channel is the highlighted channel from invoke. It is null when neither the highlight nor
 * the confirmed url matches a channel, and then nothing happens.
 */
internal fun confirmHighlight(
    channel: Channel?, previewPlayer: ExoChannelPreviewPlayer?, navController: NavHostController,
    hideJob: MutableState<Job?>, carouselVisible: MutableState<Boolean>,
    highlightUrl: MutableState<String?>, confirmedChannel: MutableState<Channel?>,
    internalPlayerForUrl: MutableState<ExoPlayer?>, lastWatchedUrlStore: LastWatchedUrlStore,
    lastMainDestinationStore: LastMainDestinationStore, scope: CoroutineScope,
    selectedChannelUrl: MutableState<String?>, progressRepository: PlaybackProgressRepository
) {
    if (channel == null) return
    confirmChannel(
        previewPlayer, navController, hideJob, carouselVisible, highlightUrl, confirmedChannel,
        internalPlayerForUrl, lastWatchedUrlStore, lastMainDestinationStore, scope,
        selectedChannelUrl, progressRepository, channel
    )
}

/**
 * Shared by Back and by tapping while the carousel is open. The pending timer is cancelled so it
 * cannot run after the carousel is already closed.
 */
internal fun cancelHighlight(hideJob: MutableState<Job?>, carouselVisible: MutableState<Boolean>, highlightUrl: MutableState<String?>) {
    val job = hideJob.value
    if (job != null) {
        job.cancel()
    }
    carouselVisible.value = false
    highlightUrl.value = null
}

/**
 * Opening the carousel does not set a highlight. The carousel then centres on the confirmed
 * channel until the user moves.
 */
internal fun toggleCarouselOnTap(
    carouselVisible: MutableState<Boolean>, hideJob: MutableState<Job?>,
    highlightUrl: MutableState<String?>, scope: CoroutineScope
) {
    // Closing the carousel always goes through cancelHighlight, so the timer and the highlight are
    // cleared together.
    if (carouselVisible.value) {
        cancelHighlight(hideJob, carouselVisible, highlightUrl)
    } else {
        carouselVisible.value = true
        resetHideTimer(scope, hideJob, carouselVisible)
    }
}
