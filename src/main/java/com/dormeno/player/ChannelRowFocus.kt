package com.dormeno.player

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.parser.Channel

/**
 * Focuses the row of [targetUrl] among [visibleChannels]; a null url means the first row. A url not
 * in the list moves nothing. Rows are reached by index through [focusRequesters], which rows fill
 * as they compose, so this scrolls the row into composition and retries once per frame.
 */
internal suspend fun focusChannelRow(
    visibleChannels: List<Channel>,
    channelListState: LazyListState,
    focusRequesters: Map<Int, FocusRequester>,
    targetUrl: String?,
) {
    val target = if (targetUrl == null) 0 else visibleChannels.indexOfFirst { it.url == targetUrl }
    if (target !in visibleChannels.indices) return

    // Scroll only when the row is off screen, so a visible row doesn't jump to the top.
    if (channelListState.layoutInfo.visibleItemsInfo.none { it.index == target }) {
        channelListState.scrollToItem(target)
    }

    repeat(30) {
        val requester = focusRequesters[target]
        if (requester != null) {
            try {
                requester.requestFocus()
                bringChannelIntoView(channelListState, target, 0)
                return
            } catch (e: IllegalStateException) {
            }
        }
        withFrameNanos {}
    }
}

/**
 * delta is the step, -1 or 1. Each frame scrolls about one row that way until the target row is
 * composed and takes focus; it gives up after 30 frames.
 */
internal suspend fun focusChannelRowByStep(
    focusRequesters: Map<Int, FocusRequester>,
    channelListState: LazyListState,
    targetIndex: Int,
    delta: Int,
) {
    repeat(30) {
        val requester = focusRequesters[targetIndex]
        if (requester != null) {
            try {
                requester.requestFocus()
                bringChannelIntoView(channelListState, targetIndex, delta)
                return
            } catch (e: IllegalStateException) {
            }
        }
        val visibleSize = channelListState.layoutInfo.visibleItemsInfo.lastOrNull()?.size?.toFloat() ?: 0f
        if (visibleSize > 0f) {
            channelListState.scrollBy(visibleSize * delta)
        }
        withFrameNanos {}
    }
}

internal suspend fun bringChannelIntoView(channelListState: LazyListState, targetIndex: Int, delta: Int) {
    channelListState.ensureIndexFullyVisible(targetIndex, delta)
}

/**
 * The row Right from the categories lands on: the row that last held focus, else the preview
 * channel, when it is in the list; otherwise null, the first row.
 */
internal fun resolveRightNavigationTargetUrl(
    visibleChannels: List<Channel>,
    realFocusedUrl: MutableState<String?>,
    previewChannel: MutableState<Channel?>,
): String? = listOfNotNull(realFocusedUrl.value, previewChannel.value?.url)
    .firstOrNull { url -> visibleChannels.any { it.url == url } }
