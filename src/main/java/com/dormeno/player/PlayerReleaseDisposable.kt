package com.dormeno.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Resultado do {@code onDispose} que libera os recursos do {@link ExoPlayer}
 * quando o efeito sai da composicao.
 */
internal class PlayerReleaseDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {

    override fun dispose() {
        // The player is unusable after release; this instance cannot be reused.
        player.release()
    }
}
