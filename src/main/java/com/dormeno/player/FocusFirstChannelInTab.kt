package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.parser.Channel

internal suspend fun focusFirstChannelInTab(
    channelsInTab: List<Channel>,
    submittedSearchQuery: MutableState<String>,
    previewChannel: MutableState<Channel?>,
    visibleChannels: List<Channel>,
    channelListState: LazyListState,
    focusRequesters: Map<Int, FocusRequester>,
    categoryFocusTransitionInProgress: MutableState<Boolean>,
) {
    /*
     * Unless a search is active, when the preview channel isn't one of this tab's channels,
     * the tab's first channel becomes the preview channel and its row gets focus.
     */
    if (submittedSearchQuery.value.isNotBlank()) {
        return
    }
    // An empty tab leaves the preview and the transition flag untouched.
    val firstChannel = channelsInTab.firstOrNull() ?: return
    // Matched by URL, not by instance, so an equal-URL channel from another list still counts as
    // in the tab.
    val alreadyInTab = channelsInTab.any { it.url == previewChannel.value?.url }
    if (alreadyInTab) {
        return
    }
    // Set before focusing, so the focused row belongs to the new preview channel.
    previewChannel.value = firstChannel
    focusChannelRow(
        visibleChannels = visibleChannels,
        channelListState = channelListState,
        focusRequesters = focusRequesters,
        targetUrl = firstChannel.url,
    )
    categoryFocusTransitionInProgress.value = false
}
