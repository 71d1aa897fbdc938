/*
 * Turns ExoPlayer callbacks into automatic recovery and clears the reconnect and preparing flags
 * once playback is healthy again. Both a playback error and a STATE_ENDED while transport controls
 * are hidden lead to scheduleRecovery, with the Ref holders and Compose states this listener
 * shares with the stall watchdog. When isPlaying turns true, it resets the reconnect flags and the
 * retry counter. The first rendered frame clears the preparing state.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * Listener do ExoPlayer que aciona a recuperacao automatica em caso de erro
 * (ou de fim inesperado em canal ao vivo) e libera os estados de "preparando"/"em
 * reconexao" quando o playback se estabiliza.
 */
internal class RecoveryPlayerListener(
    private val lastRecoveryAtMs: Ref.LongRef,
    private val retryAttempt: Ref.IntRef,
    private val player: ExoPlayer,
    private val recoveryJob: Ref.ObjectRef<Job?>,
    private val coroutineScope: CoroutineScope,
    private val isReconnectingState: MutableState<Boolean>,
    private val reconnectFailedState: MutableState<Boolean>,
    private val currentOnNeedsHardReset: State<() -> Unit>,
    private val showTransportControls: Boolean,
    private val isPreparingState: MutableState<Boolean>,
) : Player.Listener {

    /**
     * The error is logged by its code name before recovery is scheduled, so each attempt in the
     * diagnostics log can be traced to its cause.
     */
    override fun onPlayerError(error: PlaybackException) {
        PlayerDiagnosticsLog.log("player", "onPlayerError ${error.errorCodeName}")
        scheduleRecovery(
            lastRecoveryAtMs = lastRecoveryAtMs,
            retryAttempt = retryAttempt,
            player = player,
            recoveryJob = recoveryJob,
            coroutineScope = coroutineScope,
            isReconnectingState = isReconnectingState,
            reconnectFailedState = reconnectFailedState,
            currentOnNeedsHardReset = currentOnNeedsHardReset,
        )
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // With transport controls shown, STATE_ENDED is left alone and counts as a normal end.
        // Only when they are hidden does reaching the end start recovery.
        if (!showTransportControls &&
            playbackState == Player.STATE_ENDED
        ) {
            // Em canal ao vivo, EOS e tratado como erro para disparar a recuperacao.
            PlayerDiagnosticsLog.log(
                "player",
                "EOS inesperado em canal ao vivo, tratando como erro",
            )
            scheduleRecovery(
                lastRecoveryAtMs = lastRecoveryAtMs,
                retryAttempt = retryAttempt,
                player = player,
                recoveryJob = recoveryJob,
                coroutineScope = coroutineScope,
                isReconnectingState = isReconnectingState,
                reconnectFailedState = reconnectFailedState,
                currentOnNeedsHardReset = currentOnNeedsHardReset,
            )
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            if (retryAttempt.element > 0) {
                PlayerDiagnosticsLog.log(
                    "recovery",
                    "playback retomado com sucesso apos ${retryAttempt.element} tentativa(s)",
                )
            }
            // Clearing both flags and the counter together means the next failure starts its retry
            // count from zero.
            isReconnectingState.value = false
            reconnectFailedState.value = false
            retryAttempt.element = 0
        }
    }

    override fun onRenderedFirstFrame() {
        // The preparing state is cleared here on the first video frame, not in onIsPlayingChanged.
        isPreparingState.value = false
    }
}
