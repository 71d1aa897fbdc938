/*
 * Chooses which channel URL the list should focus first and hands it to focusChannelRow.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.parser.Channel

internal suspend fun focusInitialChannelRow(
    realFocusedUrlState: MutableState<String?>,
    previewChannelState: MutableState<Channel?>,
    visibleChannels: List<Channel>,
    channelListState: LazyListState,
    focusRequesters: Map<Int, FocusRequester>,
) {
    // The row that really held focus wins over the previewed channel; if both are null, null is
    // passed on.
    val targetUrl = realFocusedUrlState.value ?: previewChannelState.value?.url
    focusChannelRow(visibleChannels, channelListState, focusRequesters, targetUrl)
}
