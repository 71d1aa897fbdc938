/*
 * Wraps one LibVLC instance and its MediaPlayer to play a stream URL into a VLCVideoLayout. Player
 * events report state through two callbacks. An error sets failure to true, Playing clears it, and
 * Vout reports whether any video output exists. The usual order is attachTo, then play, then
 * pause, resume or stop. release comes last and frees the player before the LibVLC it was built
 * from.
 */
package com.dormeno.player

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlin.collections.arrayListOf
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

private const val TAG = "VlcPlayerEngine"

class VlcPlayerEngine(
    context: Context,
    private val onFailureChanged: (Boolean) -> Unit = {},
    private val onVideoOutputChanged: (Boolean) -> Unit = {},
) {
    // These options tell VLC not to drop late frames and not to skip frames.
    private val libVlc = LibVLC(
        context,
        arrayListOf(
            "--no-drop-late-frames",
            "--no-skip-frames"
        )
    )
    val mediaPlayer: MediaPlayer = MediaPlayer(libVlc)

    init {
        mediaPlayer.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.EncounteredError -> {
                    Log.w(TAG, "Falha no motor VLC (fallback), caindo para o logo estatico")
                    onFailureChanged(true)
                }
                MediaPlayer.Event.Playing -> onFailureChanged(false)
                MediaPlayer.Event.Vout -> onVideoOutputChanged(event.voutCount > 0)
            }
        }
    }

    fun play(url: String) {
        val media = Media(libVlc, Uri.parse(url))
        // Força decodificação por software
        media.setHWDecoderEnabled(false, false)
        mediaPlayer.setMedia(media)
        media.release() // O setMedia já pega a referência
        mediaPlayer.play()
    }

    fun attachTo(layout: VLCVideoLayout) {
        // Detaching first lets attachTo be called again with a new layout without leaving the
        // player bound to the old one.
        mediaPlayer.detachViews()
        mediaPlayer.attachViews(layout, null, false, false)
    }

    fun detach() = mediaPlayer.detachViews()

    fun stop() = mediaPlayer.stop()
    fun pause() = mediaPlayer.pause()
    fun resume() = mediaPlayer.play()
    fun isPlaying(): Boolean = mediaPlayer.isPlaying

    // The player was created from libVlc, so it is released first. Neither can be used afterwards.
    fun release() {
        mediaPlayer.release()
        libVlc.release()
    }
}
