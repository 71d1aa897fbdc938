/*
 * Focuses the row whose url matches the target, passing null when there is no target. Only when
 * the selection stays in the same category is the transition flag cleared; otherwise it keeps its
 * value.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.dormeno.parser.Channel

suspend fun selectCategoryFocus(
    target: Channel?,
    isSameCategory: Boolean,
    visibleChannels: List<Channel>,
    channelListState: LazyListState,
    focusRequesters: Map<Int, FocusRequester>,
    categoryFocusTransitionInProgress: MutableState<Boolean>
) {
    focusChannelRow(
        visibleChannels = visibleChannels,
        channelListState = channelListState,
        focusRequesters = focusRequesters,
        targetUrl = target?.url
    )
    if (isSameCategory) {
        writeCategoryFocusTransitionInProgress(categoryFocusTransitionInProgress, false)
    }
}

private fun writeCategoryFocusTransitionInProgress(categoryFocusTransitionInProgress: MutableState<Boolean>, value: Boolean) {
    categoryFocusTransitionInProgress.value = value
}
