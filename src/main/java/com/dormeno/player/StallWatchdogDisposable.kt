package com.dormeno.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

/**
 * Resultado do {@code onDispose} do efeito que registra o {@link RecoveryPlayerListener}
 * e o loop de trava silenciosa: remove o listener, cancela o loop e limpa o pedido
 * de nova tentativa manual.
 */
internal class StallWatchdogDisposable(
    private val player: ExoPlayer,
    private val listener: RecoveryPlayerListener,
    private val stallWatchdogJob: Job,
    private val requestManualRetryState: MutableState<(() -> Unit)?>,
) : DisposableEffectResult {

    /**
     * Cancelling the job stops any further sample from scheduling recovery, and the manual retry
     * entry is cleared so callers cannot invoke it.
     */
    override fun dispose() {
        player.removeListener(listener)
        stallWatchdogJob.cancel()
        requestManualRetryState.value = null
    }
}
