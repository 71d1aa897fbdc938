package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.parser.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Builds the category-selection callback. The lists are captured now, so a handler built earlier
 * keeps its old lists; new lists need a new handler.
 */
private fun categorySelectedHandler(
    onCategorySelectedGate: (String, () -> Unit) -> Unit,
    allChannelsOrdered: List<Channel>,
    channels: List<Channel>,
    coroutineScope: CoroutineScope,
    selectedCategory: MutableState<String>,
    categoryFocusTransitionInProgress: MutableState<Boolean>,
    categoryFocusTransitionSafetyJob: MutableState<Job?>,
    previewChannel: MutableState<Channel?>,
    pendingFocusJob: MutableState<Job?>,
    visibleChannels: List<Channel>,
    channelListState: LazyListState,
    focusRequesters: Map<Int, FocusRequester>
): (String) -> Unit {
    // Only the category changes between calls. Every other argument is the same captured value
    // each time.
    return { category: String ->
        selectCategory(
            onCategorySelectedGate = onCategorySelectedGate,
            allChannelsOrdered = allChannelsOrdered,
            channels = channels,
            coroutineScope = coroutineScope,
            selectedCategory = selectedCategory,
            categoryFocusTransitionInProgress = categoryFocusTransitionInProgress,
            categoryFocusTransitionSafetyJob = categoryFocusTransitionSafetyJob,
            previewChannel = previewChannel,
            pendingFocusJob = pendingFocusJob,
            visibleChannels = visibleChannels,
            channelListState = channelListState,
            focusRequesters = focusRequesters,
            category = category
        )
    }
}
