package com.dormeno.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** A recovery within this window makes the watchdog thresholds shorter. */
private const val RECENT_RECOVERY_WINDOW_MS = 60_000L

/** From this attempt on the screen shows the failure (with manual retry); recovery goes on. */
private const val RECONNECT_FAILED_AFTER_ATTEMPTS = 3

/** This attempt rebuilds the player instead of preparing the same one again. */
private const val HARD_RESET_AT_ATTEMPT = 4

internal fun isRecentlyUnstable(lastRecoveryAtMs: Ref.LongRef): Boolean =
    lastRecoveryAtMs.element > 0L && System.currentTimeMillis() - lastRecoveryAtMs.element < RECENT_RECOVERY_WINDOW_MS

/**
 * Agenda uma reconexao com atraso crescente (mesmo backoff da previa). So uma fica pendente por
 * vez; o contador so e zerado quando o player volta a tocar (RecoveryPlayerListener).
 */
internal fun scheduleRecovery(
    lastRecoveryAtMs: Ref.LongRef,
    retryAttempt: Ref.IntRef,
    player: ExoPlayer,
    recoveryJob: Ref.ObjectRef<Job?>,
    coroutineScope: CoroutineScope,
    isReconnectingState: MutableState<Boolean>,
    reconnectFailedState: MutableState<Boolean>,
    currentOnNeedsHardReset: State<() -> Unit>,
) {
    if (recoveryJob.element?.isActive == true) return
    val delayMs = PREVIEW_RETRY_BACKOFF_MS.getOrElse(retryAttempt.element) { PREVIEW_RETRY_BACKOFF_FALLBACK_MS }
    val attempt = ++retryAttempt.element
    lastRecoveryAtMs.element = System.currentTimeMillis()
    isReconnectingState.value = true
    reconnectFailedState.value = attempt >= RECONNECT_FAILED_AFTER_ATTEMPTS
    PlayerDiagnosticsLog.log("recovery", "tentativa $attempt em ${delayMs}ms")
    recoveryJob.element = coroutineScope.launch {
        delay(delayMs)
        if (attempt == HARD_RESET_AT_ATTEMPT) {
            // Decoder preso: quem criou o player o recria do zero.
            currentOnNeedsHardReset.value()
        } else {
            player.stop()
            player.prepare()
            player.playWhenReady = true
        }
    }
}
