package com.dormeno.player

import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Publica o estado de midia para os controles do PiP (play/pause; seek so fora do ao vivo). */
internal fun reportPipMediaState(
    player: ExoPlayer,
    showTransportControls: Boolean,
    currentOnPipMediaStateChanged: State<(PipMediaState) -> Unit>,
) {
    currentOnPipMediaStateChanged.value(PipMediaState(isPlaying = player.playWhenReady, isLive = !showTransportControls))
}

internal fun togglePlayPauseFromPip(
    player: ExoPlayer,
    showTransportControls: Boolean,
    currentOnNeedsHardReset: State<() -> Unit>,
) {
    if (player.playWhenReady) {
        player.pause()
        return
    }
    if (player.playbackState == Player.STATE_IDLE) {
        // Um canal ao vivo parado por erro nao volta com play(): o player e recriado.
        if (!showTransportControls) {
            currentOnNeedsHardReset.value()
            return
        }
        player.prepare()
    }
    // Ao vivo, retoma no ponto atual da transmissao.
    if (!showTransportControls) player.seekToDefaultPosition()
    player.play()
}
