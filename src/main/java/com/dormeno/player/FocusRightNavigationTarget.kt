/*
 * Resolves a right-navigation target URL from the visible channels, the really focused URL and the
 * preview channel. Only after that is the URL passed to focusChannelRow to focus the matching row.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.parser.Channel

internal suspend fun focusRightNavigationTarget(
    visibleChannels: List<Channel>,
    channelListState: LazyListState,
    focusRequesters: Map<Int, FocusRequester>,
    realFocusedUrl: MutableState<String?>,
    previewChannel: MutableState<Channel?>
) {
    val targetUrl = resolveRightNavigationTargetUrl(visibleChannels, realFocusedUrl, previewChannel)
    focusChannelRow(visibleChannels, channelListState, focusRequesters, targetUrl)
}
