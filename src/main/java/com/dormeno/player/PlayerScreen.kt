/*
 * Builds the full-screen live player in two forms that share PlayerSurface. One borrows an
 * ExoPlayer that is already playing and hands it back through onPlayerDetached when a rebuild is
 * needed. The other creates, rebuilds and releases its own player for a url. PlayerSurface wires
 * up recovery: a listener and a stall watchdog schedule reconnects using shared Ref counters and
 * Compose state, which then drive a spinner or a failure panel with manual retry. It also
 * registers the picture-in-picture handlers, and the PlayerView only renders, with its own
 * controls turned off.
 */
package com.dormeno.player

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.dormeno.ImageCacheDisposable
import com.dormeno.data.PlayerZoomMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Canal ao vivo em tela cheia sobre o ExoPlayer da previa, que ja toca esta url. O player nao e
 * desta tela: ela nunca o libera; quando a recuperacao pede um player novo, ela o para e o devolve
 * por [onPlayerDetached], e a rota passa a criar o proprio player para a url.
 */
@Composable
fun PlayerScreen(
    player: ExoPlayer,
    showBackButton: Boolean,
    zoomMode: PlayerZoomMode,
    onPlayerDetached: (ExoPlayer) -> Unit,
    isInPictureInPictureMode: Boolean,
    onPipMediaStateChanged: (PipMediaState) -> Unit,
    registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
) {
    // Read through updated state so the reset lambda calls the latest onPlayerDetached when it
    // runs.
    val currentOnPlayerDetached by rememberUpdatedState(onPlayerDetached)
    Box(Modifier.fillMaxSize()) {
        // Both screens pass false for showTransportControls, so the surface treats the stream as
        // live: no seek handlers, and PiP play resumes at the default position.
        PlayerSurface(
            player, false, zoomMode, isInPictureInPictureMode, onPipMediaStateChanged, registerPipMediaHandlers,
            onNeedsHardReset = {
                player.stop()
                currentOnPlayerDetached(player)
            },
        )
        if (showBackButton && !isInPictureInPictureMode) SystemBackButton(Modifier.align(Alignment.TopStart))
    }
}

/** Canal ao vivo em tela cheia num ExoPlayer criado por esta tela para [url] (e liberado por ela). */
@Composable
fun PlayerScreen(
    url: String,
    showBackButton: Boolean,
    zoomMode: PlayerZoomMode,
    isInPictureInPictureMode: Boolean,
    onPipMediaStateChanged: (PipMediaState) -> Unit,
    registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
    onPlayerCreated: (ExoPlayer) -> Unit,
) {
    val context = LocalContext.current
    // Each hard reset builds the player again from scratch.
    var generation by remember(url) { mutableIntStateOf(0) }
    // A new url or a bumped generation builds and starts a new player, and the DisposableEffect
    // keyed on player then disposes the old player's effect.
    val player = remember(url, generation) {
        buildExoPlayer(context).apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    // Runs once per player instance, including each rebuild after a hard reset.
    LaunchedEffect(player) { onPlayerCreated(player) }
    DisposableEffect(player) { PlayerReleaseDisposable(player) }
    // Only this owned player is paused in the background; the borrowed-player screen does not call
    // this.
    PauseInBackground(player)
    Box(Modifier.fillMaxSize()) {
        // A hard reset here only bumps generation, which rebuilds the player through the remember
        // above.
        PlayerSurface(
            player, false, zoomMode, isInPictureInPictureMode, onPipMediaStateChanged, registerPipMediaHandlers,
            onNeedsHardReset = { generation++ },
        )
        if (showBackButton && !isInPictureInPictureMode) SystemBackButton(Modifier.align(Alignment.TopStart))
    }
}

/** Pauses a player this screen owns while the app is in the background (PiP stays started). */
@Composable
internal fun PauseInBackground(player: ExoPlayer) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both player and owner, so a new player or lifecycle gets a fresh observer rather
    // than a stale one.
    DisposableEffect(player, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> player.pause()
                Lifecycle.Event.ON_START -> player.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned object is this effect's dispose result for the observer added just above.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
}

@Composable
private fun SystemBackButton(modifier: Modifier) {
    // With no dispatcher owner, pressing the button does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    PlayerBackButton({ backDispatcher?.onBackPressed() }, modifier)
}

@Composable
internal fun PlayerBackButton(onClick: () -> Unit, modifier: Modifier) {
    PlayerOverlayButton(Icons.Filled.ArrowBack, "Voltar", "player_back_button", onClick, modifier)
}

/** A round, dimmed icon button laid over the video. */
@Composable
internal fun PlayerOverlayButton(icon: ImageVector, description: String, tag: String, onClick: () -> Unit, modifier: Modifier) {
    // The first padding is a margin outside the circle. The padding after clickable widens the
    // circle and its touch area around the icon, and a 50 percent corner turns a square into a
    // circle.
    Icon(
        icon,
        description,
        modifier
            .padding(16.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.6f))
            .testTag(tag)
            .clickable(onClick = onClick)
            .padding(12.dp),
        tint = Color.White
    )
}

/**
 * The video of [player] with what every full-screen player shares: recovery on errors, end of
 * stream and silent stalls (RecoveryPlayerListener, runStallWatchdog), the reconnect state and
 * manual retry, the picture-in-picture media handlers, zoom and keeping the screen on.
 */
@Composable
internal fun PlayerSurface(
    player: ExoPlayer,
    showTransportControls: Boolean,
    zoomMode: PlayerZoomMode,
    isInPictureInPictureMode: Boolean,
    onPipMediaStateChanged: (PipMediaState) -> Unit,
    registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
    onNeedsHardReset: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // These holders are remembered without keys, so the attempt count, the last recovery time and
    // the pending job survive a player change. The listener, the watchdog, scheduleRecovery and
    // manual retry all share them.
    val lastRecoveryAtMs = remember { Ref.LongRef() }
    val retryAttempt = remember { Ref.IntRef() }
    val recoveryJob = remember { Ref.ObjectRef<Job?>() }
    val isReconnectingState = remember { mutableStateOf(false) }
    val reconnectFailedState = remember { mutableStateOf(false) }
    // A player handed over already playing has shown its first frame.
    val isPreparingState = remember(player) { mutableStateOf(!player.isPlaying) }
    // Holds the manual retry built for the current player, so the Button calls the one bound to
    // that player; it is set in the effect below.
    val requestManualRetryState: MutableState<(() -> Unit)?> = remember { mutableStateOf(null) }
    val currentOnNeedsHardReset = rememberUpdatedState(onNeedsHardReset)
    val currentOnPipMediaStateChanged = rememberUpdatedState(onPipMediaStateChanged)
    val currentRegisterPipMediaHandlers = rememberUpdatedState(registerPipMediaHandlers)

    DisposableEffect(player) {
        val listener = RecoveryPlayerListener(
            lastRecoveryAtMs, retryAttempt, player, recoveryJob, coroutineScope, isReconnectingState,
            reconnectFailedState, currentOnNeedsHardReset, showTransportControls, isPreparingState,
        )
        player.addListener(listener)
        // Launched in the composition scope that the recovery jobs also use, so both are cancelled
        // when this composable leaves.
        val stallWatchdogJob = coroutineScope.launch {
            runStallWatchdog(
                player, showTransportControls, isReconnectingState, lastRecoveryAtMs, retryAttempt, recoveryJob,
                coroutineScope, reconnectFailedState, currentOnNeedsHardReset,
            )
        }
        // Cancels any pending reconnect and resets the attempt count, so the next automatic retry
        // starts again at the first backoff step. The failure panel gives way to the spinner.
        requestManualRetryState.value = {
            // Nova tentativa pedida pelo usuario: zera o backoff e reconecta ja.
            recoveryJob.element?.cancel()
            retryAttempt.element = 0
            reconnectFailedState.value = false
            isReconnectingState.value = true
            player.stop()
            player.prepare()
            player.playWhenReady = true
        }
        // The effect runs this result on disposal; it receives the listener, the watchdog job and
        // the retry holder created here.
        StallWatchdogDisposable(player, listener, stallWatchdogJob, requestManualRetryState)
    }
    DisposableEffect(player) {
        val listener = PipStateListener(player, showTransportControls, currentOnPipMediaStateChanged)
        player.addListener(listener)
        // Live players get null seek handlers, so PiP offers play/pause only.
        currentRegisterPipMediaHandlers.value(
            PipMediaHandlers(
                playPause = PipPlayPauseToggle(player, showTransportControls, currentOnNeedsHardReset),
                seekBack = if (showTransportControls) ({ player.seekBack() }) else null,
                seekForward = if (showTransportControls) ({ player.seekForward() }) else null,
            )
        )
        // Publishes the current state once at setup, before any player event arrives.
        reportPipMediaState(player, showTransportControls, currentOnPipMediaStateChanged)
        PipHandlersDisposable(player, listener, currentRegisterPipMediaHandlers)
    }
    DisposableEffect(context) { ImageCacheDisposable(context) }
    KeepScreenOnWhilePlaying(player)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // factory runs once per view. update rebinds the player and zoom on each recomposition, so
        // a rebuilt player reaches the same view, and onRelease unbinds it.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The built-in controls and buffering indicator are off; the spinner below
                    // shows loading instead.
                    useController = false
                    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                }
            },
            update = { view ->
                view.player = player
                view.resizeMode = zoomMode.toResizeMode()
            },
            onRelease = { view -> view.player = null },
            modifier = Modifier.fillMaxSize().testTag("player_view"),
        )
        val reconnectFailed = reconnectFailedState.value
        // scheduleRecovery sets this from the third attempt on: attempts 1 and 2 show the spinner,
        // attempt 3 shows the panel. In PiP the panel is skipped and the spinner condition is
        // checked instead.
        if (reconnectFailed && !isInPictureInPictureMode) {
            Column(
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.7f)).padding(24.dp),
                Arrangement.spacedBy(12.dp),
                Alignment.CenterHorizontally,
            ) {
                Text("Não foi possível reconectar. Tentando de novo…", color = Color.White)
                // Runs the retry stored for the current player; before the effect has set one it
                // is null and nothing happens.
                Button(onClick = { requestManualRetryState.value?.invoke() }) { Text("Tentar novamente") }
            }
        } else if (isPreparingState.value || isReconnectingState.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).testTag("player_loading"), color = Color.White)
        }
    }
}
