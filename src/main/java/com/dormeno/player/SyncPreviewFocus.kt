package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.parser.Channel

internal suspend fun syncPreviewFocus(
    submittedSearchQuery: MutableState<String>,
    previewChannel: MutableState<Channel?>,
    realFocusedUrl: MutableState<String?>,
    categoryFocusTransitionInProgress: MutableState<Boolean>,
    visibleChannels: List<Channel>,
    channelListState: LazyListState,
    focusRequesters: Map<Int, FocusRequester>,
) {
    /*
     * Unless a search is active, moves focus to the preview channel's row when that row
     * isn't already the focused one, then ends the category focus transition.
     */
    if (submittedSearchQuery.value.isNotBlank()) {
        // During a search the transition flag is left as it is.
        return
    }
    val newPreviewUrl = previewChannel.value?.url
    // A null preview URL never equals the String focused URL, so with no preview channel this
    // falls through to focusChannelRow with null.
    if (newPreviewUrl == realFocusedUrl.value) {
        categoryFocusTransitionInProgress.value = false
        return
    }
    focusChannelRow(
        visibleChannels = visibleChannels,
        channelListState = channelListState,
        focusRequesters = focusRequesters,
        targetUrl = newPreviewUrl,
    )
    // Cleared only after focusChannelRow returns, so the flag stays set across any suspension
    // inside it.
    categoryFocusTransitionInProgress.value = false
}
