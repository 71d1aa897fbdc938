/*
 * Runs the same two steps as focusRightNavigationTarget, but with named arguments. A target URL
 * comes from the visible list, the real focused URL and the preview, then goes to focusChannelRow.
 * Being private and suspending, it can be called only from suspending code in this file.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.parser.Channel

/** Resolve the right-navigation target row and focus it. */
private suspend fun focusRightNavigationTargetAfterCategory(
    visibleChannels: List<Channel>,
    channelListState: LazyListState,
    focusRequesters: Map<Int, FocusRequester>,
    realFocusedUrl: MutableState<String?>,
    previewChannel: MutableState<Channel?>
) {
    // The resolver receives the state holders themselves rather than their current values.
    val targetUrl = resolveRightNavigationTargetUrl(
        visibleChannels = visibleChannels,
        realFocusedUrl = realFocusedUrl,
        previewChannel = previewChannel
    )
    focusChannelRow(
        visibleChannels = visibleChannels,
        channelListState = channelListState,
        focusRequesters = focusRequesters,
        targetUrl = targetUrl
    )
}
