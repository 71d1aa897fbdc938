/*
 * Samples the player every 3 s in an endless suspend loop and calls scheduleRecovery when playback
 * seems stuck. When transport controls are hidden, it counts consecutive samples in which the
 * position did not advance, and separately those in which the rendered video frame count did not
 * change. In every mode it times how long STATE_BUFFERING lasts while playWhenReady is set.
 * Thresholds are stricter when isRecentlyUnstable(lastRecoveryAtMs) is true. The counters are
 * local to one run; the Ref holders and states are shared with RecoveryPlayerListener.
 */
package com.dormeno.player

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Loop do watchdog de trava silenciosa. A cada 3 s verifica, em canal ao vivo, posicao
 * parada e frames de video parados, e em qualquer caso buffering indefinido, acionando a
 * recuperacao quando o limiar e atingido. Falhas pontuais sao registradas e o loop continua.
 */
suspend fun runStallWatchdog(
    player: ExoPlayer,
    showTransportControls: Boolean,
    isReconnectingState: MutableState<Boolean>,
    lastRecoveryAtMs: Ref.LongRef,
    retryAttempt: Ref.IntRef,
    recoveryJob: Ref.ObjectRef<Job?>,
    coroutineScope: CoroutineScope,
    reconnectFailedState: MutableState<Boolean>,
    currentOnNeedsHardReset: State<() -> Unit>,
) {
    var stalledSampleCount = 0
    // The position baseline is taken before the first 3 s delay, so the first sample compares
    // against the start position.
    var stallSampleExpectedPositionMs = player.currentPosition
    var videoStalledSampleCount = 0
    // This value is null when the player exposes no video decoder counters.
    var lastRenderedFrameCount = player.videoDecoderCounters?.renderedOutputBufferCount
    // A value of -1 means no buffering period is currently being timed.
    var bufferingSinceMs = -1L
    delay(3000L)
    while (true) {
        try {
            val playbackState = player.playbackState
            // Samples taken while a reconnect is in progress do not count as playing, so the
            // watchdog does not pile stall counts on top of a recovery already running.
            val isPlayingNow =
                player.playWhenReady && playbackState == Player.STATE_READY && !isReconnectingState.value
            val currentPositionMs = player.currentPosition
            if (!showTransportControls) {
                if (!isPlayingNow) {
                    stalledSampleCount = 0
                } else if (currentPositionMs > stallSampleExpectedPositionMs) {
                    // A posicao avancou desde a ultima amostra, nao ha trava.
                    stalledSampleCount = 0
                } else {
                    // Each sample is 3 s apart. A threshold of 3 fires after about 9 s of frozen
                    // position, and a threshold of 2 (recently unstable) fires after about 6 s.
                    stalledSampleCount++
                    val stallThreshold = if (isRecentlyUnstable(lastRecoveryAtMs)) 2 else 3
                    if (stalledSampleCount >= stallThreshold) {
                        // The counter is reset before recovery, so another trigger needs a full
                        // new run of stalled samples.
                        stalledSampleCount = 0
                        PlayerDiagnosticsLog.log(
                            "watchdog",
                            "trava silenciosa detectada (posicao parada em " +
                                "${currentPositionMs}ms, limiar=$stallThreshold), " +
                                "acionando recovery",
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
                // The baseline is updated on every sample in every branch, so each comparison is
                // only against the previous sample.
                stallSampleExpectedPositionMs = currentPositionMs
                val videoCounters = player.videoDecoderCounters
                // When playing but the counters are null, neither the count nor
                // lastRenderedFrameCount changes, so the last known frame count is kept.
                if (!isPlayingNow || videoCounters == null) {
                    if (!isPlayingNow) {
                        videoStalledSampleCount = 0
                    }
                } else {
                    val currentRenderedFrames = videoCounters.renderedOutputBufferCount
                    val previousRenderedFrames = lastRenderedFrameCount
                    // A null previous count means there is no earlier reading, so it is treated as
                    // progress rather than as a stall.
                    if (previousRenderedFrames == null || currentRenderedFrames != previousRenderedFrames) {
                        videoStalledSampleCount = 0
                    } else {
                        videoStalledSampleCount++
                        val videoStallThreshold = if (isRecentlyUnstable(lastRecoveryAtMs)) 2 else 3
                        if (videoStalledSampleCount >= videoStallThreshold) {
                            videoStalledSampleCount = 0
                            PlayerDiagnosticsLog.log(
                                "watchdog",
                                "trava silenciosa de VIDEO detectada (audio seguia tocando, " +
                                    "frames renderizados parados em $currentRenderedFrames, " +
                                    "limiar=$videoStallThreshold), " +
                                    "acionando recovery",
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
                    lastRenderedFrameCount = currentRenderedFrames
                }
            }
            // This check runs whatever showTransportControls is, unlike the position and frame
            // checks above.
            val isStuckBuffering =
                player.playWhenReady &&
                    playbackState == Player.STATE_BUFFERING &&
                    !isReconnectingState.value
            if (!isStuckBuffering) {
                bufferingSinceMs = -1L
            } else if (bufferingSinceMs < 0L) {
                // The first buffering sample only records a start time and never triggers.
                bufferingSinceMs = System.currentTimeMillis()
            } else {
                val bufferingTimeoutMs =
                    if (isRecentlyUnstable(lastRecoveryAtMs)) 8000L
                    else 15000L
                // Example: with 15000 ms and a start at T, the samples at T+3 s through T+12 s
                // pass, and the sample near T+15 s triggers. With 8000 ms, the sample near T+9 s
                // triggers.
                if (System.currentTimeMillis() - bufferingSinceMs >= bufferingTimeoutMs) {
                    // The timer is cleared so that buffering which continues must last a whole new
                    // timeout before another recovery.
                    bufferingSinceMs = -1L
                    PlayerDiagnosticsLog.log(
                        "watchdog",
                        "buffering indefinido detectado (sem progresso ha mais de " +
                            "${bufferingTimeoutMs}ms), acionando recovery",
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
        } catch (failure: Throwable) {
            // Qualquer falha pontual nesta camada nao pode matar o loop
            Log.w("PlayerScreen", "Falha pontual no watchdog de trava silenciosa, continuando", failure)
            // The failure goes to the diagnostics log with its class name and message, and the
            // loop then continues to the next delay.
            PlayerDiagnosticsLog.log(
                "watchdog",
                "FALHA pontual: ${failure.javaClass.simpleName}: ${failure.message}",
            )
        }
        // This delay sits outside the try, so cancelling the coroutine ends the loop here instead
        // of the catch block swallowing the cancellation.
        delay(3000L)
    }
}
