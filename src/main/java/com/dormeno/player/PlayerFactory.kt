/*
 * Builds an ExoPlayer whose network loading uses fixed timeouts, cross-protocol redirects and the
 * app user agent. Its renderers try hardware decoders first, with fallback enabled, and its buffer
 * targets shrink on devices judged low on memory.
 */
package com.dormeno.player

import android.app.ActivityManager
import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.dormeno.data.PLAYER_APP_USER_AGENT

private const val CONNECT_TIMEOUT_MS = 30_000
private const val READ_TIMEOUT_MS = 12_000

/**
 * This is 1,536 MiB. Devices reporting less total memory count as low-RAM even when the system
 * flag is off.
 */
private const val LOW_RAM_THRESHOLD_BYTES = 1_536L * 1024 * 1024

private fun Context.isLowRamDevice(): Boolean {
    // Without the service, the device counts as not low-RAM, so the larger buffers apply.
    val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
    if (am.isLowRamDevice) return true
    val info = ActivityManager.MemoryInfo()
    am.getMemoryInfo(info)
    return info.totalMem < LOW_RAM_THRESHOLD_BYTES
}

private fun httpDataSourceFactory(): DefaultHttpDataSource.Factory =
    DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(CONNECT_TIMEOUT_MS)
        .setReadTimeoutMs(READ_TIMEOUT_MS)
        .setAllowCrossProtocolRedirects(true)
        .setUserAgent(PLAYER_APP_USER_AGENT)

// Lists hardware-accelerated decoders before software ones.
@OptIn(UnstableApi::class)
private val preferHardwareMediaCodecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
    MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        .sortedByDescending { it.hardwareAccelerated }
}

private fun Context.loadControl(): DefaultLoadControl {
    val minBuf: Int
    val maxBuf: Int
    // Low-RAM devices buffer 15–30 s instead of 30–60 s. Both cases need 2.5 s buffered to start
    // playback and 5 s to resume after a rebuffer.
    if (isLowRamDevice()) {
        minBuf = 15_000
        maxBuf = 30_000
    } else {
        minBuf = 30_000
        maxBuf = 60_000
    }
    return DefaultLoadControl.Builder()
        .setBufferDurationsMs(minBuf, maxBuf, 2_500, 5_000)
        .build()
}

@OptIn(UnstableApi::class)
fun buildExoPlayer(context: Context): ExoPlayer {
    // DefaultDataSource serves local URIs itself and passes http(s) URIs to the configured HTTP
    // factory.
    val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory())
    val renderersFactory = DefaultRenderersFactory(context)
        .setMediaCodecSelector(preferHardwareMediaCodecSelector)
        .setEnableDecoderFallback(true)
    return ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
        .setLoadControl(context.loadControl())
        .build()
}
