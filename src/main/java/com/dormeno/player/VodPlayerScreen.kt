/*
 * Plays one movie or episode in an ExoPlayer that is built again for each url and for each hard
 * reset, keyed on a generation counter. A one-second loop copies the play state, position and
 * duration into Compose state for the controls. A player listener saves progress on pause, on end
 * and on dispose, and starts the next episode when playback ends. Controls hide after a timeout
 * that any key restarts. A preview key handler handles media keys and brings the controls back,
 * and `PlayerSurface` draws the video.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.dormeno.data.PlayerZoomMode
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The controls hide after this long without a key or tap while the video plays. */
private const val VOD_CONTROLS_HIDE_MS = 5_000L

/** While playing, the position is saved every this many one-second ticks. */
private const val VOD_PROGRESS_SAVE_TICKS = 10

/**
 * Filme ou episodio em tela cheia: retoma da posicao salva, salva o progresso enquanto toca (ao
 * pausar, ao terminar e ao sair; o repositorio marca o filme como visto no trecho final), controles
 * de transporte e busca, proximo episodio (botao e ao terminar), e no celular voltar e zoom.
 */
@Composable
fun VodPlayerScreen(
    vodUrl: String,
    mediaId: String,
    progressRepository: PlaybackProgressRepository,
    trackedTitle: String?,
    onNextEpisode: () -> Unit?,
    zoomMode: PlayerZoomMode,
    hasNextEpisode: Boolean,
    onPlayNextEpisode: () -> Unit?,
    onExit: (() -> Unit)?,
    onZoomModeClick: (() -> Unit)?,
    isInPictureInPictureMode: Boolean,
    onPipMediaStateChanged: (PipMediaState) -> Unit,
    registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each hard reset builds the player again; it resumes from the last saved position.
    var generation by remember(vodUrl) { mutableIntStateOf(0) }
    // A change of url or generation builds a new player. The old one is released by its keyed
    // `DisposableEffect`, and the position-restore effect then runs for the new one.
    val player = remember(vodUrl, generation) { buildExoPlayer(context).apply { setMediaItem(MediaItem.fromUri(vodUrl)) } }
    // Wrapped in updated state so `togglePlayPauseFromPip` always receives a lambda that raises
    // the current generation.
    val hardReset = rememberUpdatedState<() -> Unit> { generation++ }
    // Read through updated state because the listener is registered once for each player and must
    // still see the latest values.
    val currentHasNextEpisode by rememberUpdatedState(hasNextEpisode)
    val currentOnPlayNextEpisode by rememberUpdatedState(onPlayNextEpisode)
    // Nothing is saved before the saved position has been applied, so an early exit cannot
    // overwrite it with 0.
    var resumed by remember(player) { mutableStateOf(false) }
    // These states are keyed by player, so a rebuilt player starts from fresh values.
    var playWhenReady by remember(player) { mutableStateOf(true) }
    var positionMs by remember(player) { mutableLongStateOf(0L) }
    var durationMs by remember(player) { mutableLongStateOf(0L) }

    // Position and duration are read synchronously, while the player is still alive, and only the
    // write is launched. An unset duration is saved as 0.
    fun saveProgress() {
        if (!resumed) return
        val position = player.currentPosition
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        // NonCancellable: the save made on leaving outlives this screen's scope.
        scope.launch(NonCancellable) {
            progressRepository.saveProgress(mediaId = mediaId, positionMs = position, durationMs = duration)
        }
    }

    // Seeks before `prepare`, then sets `resumed`, so saves are possible only from then on. The
    // loop ends only when the effect is cancelled. `ticks` is 1 on the first pass, so saves happen
    // at ticks 10, 20 and so on, about every 10 s, and only while actually playing.
    LaunchedEffect(player) {
        val savedPositionMs = progressRepository.getProgress(mediaId)
        // A saved position of 0 or less starts from the beginning.
        if (savedPositionMs > 0L) player.seekTo(savedPositionMs)
        player.prepare()
        player.playWhenReady = true
        resumed = true
        var ticks = 0
        while (true) {
            playWhenReady = player.playWhenReady
            positionMs = player.currentPosition
            durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
            if (++ticks % VOD_PROGRESS_SAVE_TICKS == 0 && player.isPlaying) saveProgress()
            delay(1000L)
        }
    }
    DisposableEffect(player) { PlayerReleaseDisposable(player) }
    // Disposed before the release above, so the last position is still readable.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Runs on every pause, whatever the reason, and does nothing before the saved
                // position has been applied.
                if (!playWhenReady) saveProgress()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // The position is saved before the next episode starts, and the next episode
                // starts only if one exists at that moment.
                if (playbackState != Player.STATE_ENDED) return
                saveProgress()
                if (currentHasNextEpisode) currentOnPlayNextEpisode()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // Saves the last position on leaving, and also when a rebuild replaces this player.
            saveProgress()
        }
    }
    PauseInBackground(player)

    // The controls start out visible.
    var controlsVisible by remember { mutableStateOf(true) }
    var interactions by remember { mutableIntStateOf(0) }
    // Any of the three keys changing restarts the timer. For example, a key at 0 s and another at
    // 3 s hide the controls at 8 s. While paused the controls stay up.
    LaunchedEffect(controlsVisible, interactions, playWhenReady) {
        if (controlsVisible && playWhenReady) {
            delay(VOD_CONTROLS_HIDE_MS)
            controlsVisible = false
        }
    }
    val rootFocus = remember { FocusRequester() }
    val playPauseFocus = remember { FocusRequester() }
    // With the controls up, focus goes to play/pause; otherwise it goes to the root box so keys
    // still reach its handler. The `runCatching` keeps a request on a detached requester from
    // throwing.
    LaunchedEffect(controlsVisible, isInPictureInPictureMode) {
        runCatching { if (controlsVisible && !isInPictureInPictureMode) playPauseFocus.requestFocus() else rootFocus.requestFocus() }
    }
    // `playWhenReady` is copied at once so the icon changes without waiting for the next
    // one-second poll.
    val togglePlayPause = {
        togglePlayPauseFromPip(player, true, hardReset)
        playWhenReady = player.playWhenReady
    }
    Box(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Counts every key-down, media keys and Back included, which restarts the hide
                // timer.
                interactions++
                when (event.key) {
                    Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> { togglePlayPause(); true }
                    Key.MediaFastForward -> { player.seekForward(); true }
                    Key.MediaRewind -> { player.seekBack(); true }
                    // Back is not consumed, so it passes on to other handlers.
                    Key.Back -> false
                    // The first key only brings the controls back.
                    else -> if (!controlsVisible) { controlsVisible = true; true } else false
                }
            }
            .focusRequester(rootFocus)
            .focusable()
            .pointerInput(Unit) { detectTapGestures(onTap = { controlsVisible = !controlsVisible }) }
    ) {
        // A hard reset requested by the surface raises the generation directly, which builds a new
        // player.
        PlayerSurface(
            player, true, zoomMode, isInPictureInPictureMode, onPipMediaStateChanged, registerPipMediaHandlers,
            onNeedsHardReset = { generation++ },
        )
        // No controls are drawn in picture-in-picture mode.
        if (controlsVisible && !isInPictureInPictureMode) {
            trackedTitle?.let {
                Text(
                    it,
                    Modifier.align(Alignment.TopCenter).padding(24.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(16.dp)
                    .testTag("vod_player_controls"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { player.seekBack() }) {
                    Icon(Icons.Filled.FastRewind, "Voltar alguns segundos", tint = Color.White)
                }
                IconButton(onClick = togglePlayPause, modifier = Modifier.focusRequester(playPauseFocus)) {
                    Icon(
                        if (playWhenReady) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (playWhenReady) "Pausar" else "Reproduzir",
                        tint = Color.White,
                    )
                }
                IconButton(onClick = { player.seekForward() }) {
                    Icon(Icons.Filled.FastForward, "Avançar alguns segundos", tint = Color.White)
                }
                Spacer(Modifier.width(16.dp))
                // When `formatProgressSummary` returns null, the position is shown through
                // `formatResumeMinutes`.
                Text(
                    formatProgressSummary(positionMs, durationMs) ?: formatResumeMinutes(positionMs),
                    color = Color.White,
                )
                Spacer(Modifier.weight(1f))
                if (hasNextEpisode) {
                    // The button calls `onNextEpisode`, while the end of playback calls
                    // `onPlayNextEpisode`.
                    Button(onClick = { onNextEpisode() }, modifier = Modifier.testTag("vod_next_episode")) {
                        Text("Próximo episódio")
                    }
                }
            }
            // The back and zoom buttons appear only when their callbacks are given.
            if (onExit != null) {
                PlayerBackButton(onExit, Modifier.align(Alignment.TopStart))
            }
            if (onZoomModeClick != null) {
                ZoomToggleButton(zoomMode, onZoomModeClick, Modifier.align(Alignment.TopEnd))
            }
        }
    }
}
