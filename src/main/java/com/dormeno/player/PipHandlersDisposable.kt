package com.dormeno.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/**
 * Resultado do {@code onDispose} do efeito que registra os handlers de midia do PiP:
 * remove o listener do player e desfaz o registro dos handlers.
 */
internal class PipHandlersDisposable(
    private val player: ExoPlayer,
    private val listener: PipStateListener,
    private val currentRegisterPipMediaHandlers: State<(PipMediaHandlers?) -> Unit>,
) : DisposableEffectResult {

    override fun dispose() {
        // The listener is removed first, so no state report reaches the handlers after the null
        // call unregisters them.
        player.removeListener(listener)
        // Desfaz o registro dos handlers de PiP.
        currentRegisterPipMediaHandlers.value.invoke(null)
    }
}
