package com.dormeno.player

import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Listener que mantem o estado de midia do PiP em sincronia com o
 * {@link ExoPlayer} via {@code onIsPlayingChanged}.
 */
internal class PipStateListener(
    private val player: ExoPlayer,
    private val showTransportControls: Boolean,
    private val currentOnPipMediaStateChanged: State<(PipMediaState) -> Unit>,
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // The isPlaying argument is ignored; the reported state is rebuilt from the player, so
        // every play/pause transition republishes it.
        reportPipMediaState(
            player = player,
            showTransportControls = showTransportControls,
            currentOnPipMediaStateChanged = currentOnPipMediaStateChanged,
        )
    }
}
