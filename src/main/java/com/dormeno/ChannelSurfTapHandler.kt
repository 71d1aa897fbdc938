/*
 * Shows or hides the channel-surf carousel when the user taps, by calling toggleCarouselOnTap. It
 * is a PointerInputEventHandler, so it runs inside pointer input. Its body suspends and keeps
 * listening until that coroutine is cancelled.
 */
package com.dormeno

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Detector de tap que alterna a visibilidade do carrossel do ChannelSurf.
 */
internal class ChannelSurfTapHandler(
    private val channelSurfCarouselVisible: MutableState<Boolean>,
    private val channelSurfHideJob: MutableState<Job?>,
    private val channelSurfHighlightUrl: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is set. Long presses get no separate action, and with no onDoubleTap each tap
        // fires without waiting to rule out a double tap.
        detectTapGestures(
            onTap = {
                toggleCarouselOnTap(
                    carouselVisible = channelSurfCarouselVisible,
                    hideJob = channelSurfHideJob,
                    highlightUrl = channelSurfHighlightUrl,
                    scope = coroutineScope,
                )
            },
        )
    }
}
