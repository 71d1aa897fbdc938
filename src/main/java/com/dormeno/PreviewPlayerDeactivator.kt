package com.dormeno

import androidx.media3.exoplayer.ExoPlayer
import com.dormeno.player.ExoChannelPreviewPlayer
import com.dormeno.player.VlcPlayerEngine

/**
 * Desativa o player de preview apenas quando o preview corresponde à URL
 * atual e nenhum player (Exo ou VLC) foi reaproveitado.
 */
class PreviewPlayerDeactivator(
    private val previewMatchesUrl: Boolean,
    private val reusedPlayer: ExoPlayer?,
    private val reusedVlcEngine: VlcPlayerEngine?,
    private val previewPlayer: ExoChannelPreviewPlayer?,
) {
    suspend operator fun invoke() {
        // The preview is left untouched when it belongs to another URL or when either an Exo or a
        // VLC player was reused.
        if (previewMatchesUrl && reusedPlayer == null && reusedVlcEngine == null) {
            // A null preview player makes this a no-op.
            previewPlayer?.setActive(false)
        }
    }
}
