/*
 * Sends an HLS stream to the current Cast receiver session, marked as live or buffered and
 * labelled with a title. Loading does nothing when there is no session or no remote media client.
 */
package com.dormeno.player

import android.content.Context
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext

/**
 * Controller mínimo para Google Cast.
 *
 * Uso:
 *   castController.loadMedia(url, title, isLive)
 */
class GoogleCastController(context: Context) {
    private val castContext = CastContext.getSharedInstance(context)

    /**
     * True only when a session exists and reports itself connected; a missing session gives false.
     */
    fun hasActiveSession(): Boolean = castContext.sessionManager.currentCastSession?.isConnected == true

    fun loadMedia(url: String, title: String, isLive: Boolean) {
        val session = castContext.sessionManager.currentCastSession ?: return
        val builder = MediaInfo.Builder(url)
            .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("application/x-mpegurl")

        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC).apply {
            putString(MediaMetadata.KEY_TITLE, title)
        }

        val mediaInfo = builder.setMetadata(metadata).build()
        val request = MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).build()
        session.remoteMediaClient?.load(request)
    }
}
