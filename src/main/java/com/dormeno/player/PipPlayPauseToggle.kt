package com.dormeno.player

import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/**
 * Callback que alterna play/pause a partir do modo PiP, delegando para
 * {@code togglePlayPauseFromPip}.
 */
internal class PipPlayPauseToggle(
    private val player: ExoPlayer,
    private val showTransportControls: Boolean,
    private val currentOnNeedsHardReset: State<() -> Unit>,
) : () -> Unit {

    /**
     * Forwards the State holder rather than a captured lambda, so a hard-reset callback replaced
     * after construction is still reachable.
     */
    override fun invoke() {
        togglePlayPauseFromPip(
            player = player,
            showTransportControls = showTransportControls,
            currentOnNeedsHardReset = currentOnNeedsHardReset,
        )
    }
}
