/*
 * Builds the callback that receives a chosen category name and runs each choice through a
 * caller-supplied gate before any state changes. Inside the gate, selectedCategory takes the new
 * name and a focus-transition flag is raised. A 1.5-second timer lowers the flag, and a coroutine
 * hands the focus target to selectCategoryFocus. Both launched jobs are kept in shared
 * MutableState holders, so a newer selection cancels the older ones.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.parser.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The returned lambda captures these lists and state holders as passed and reuses them on every
 * call until the handler is built again.
 */
internal fun categorySelectedHandler(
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

/**
 * Selects [category] once the gate lets it through. Focus then goes to the preview row (same
 * category) or to the category's first channel; while it travels, the transition flag is set, and
 * a safety job clears it should focus never land.
 */
private fun selectCategory(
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
    focusRequesters: Map<Int, FocusRequester>,
    category: String,
) {
    onCategorySelectedGate(category) {
        // This must be read before selectedCategory is overwritten below, because after that the
        // comparison would always be true.
        val isSameCategory = selectedCategory.value == category
        val channelsOfCategory = if (category == ALL_CHANNELS_CATEGORY) {
            allChannelsOrdered
        } else {
            // Any other category matches on categoryOrDefault. A name no channel uses gives an
            // empty list, and target can then be null.
            channels.filter { it.categoryOrDefault() == category }
        }
        // Picking the current category again keeps the previewed channel as the target. A
        // different category, or a null preview, falls back to its first channel.
        val target = previewChannel.value?.takeIf { isSameCategory } ?: channelsOfCategory.firstOrNull()
        selectedCategory.value = category
        categoryFocusTransitionInProgress.value = true
        // The earlier timer is cancelled first so it cannot clear the flag just raised above
        // partway through this newer transition.
        categoryFocusTransitionSafetyJob.value?.cancel()
        categoryFocusTransitionSafetyJob.value = coroutineScope.launch {
            delay(CATEGORY_FOCUS_TRANSITION_SAFETY_MS)
            categoryFocusTransitionInProgress.value = false
        }
        // Only the latest selection's focus coroutine survives, so quick successive selections
        // cannot finish focusing an older category's target.
        pendingFocusJob.value?.cancel()
        pendingFocusJob.value = coroutineScope.launch {
            selectCategoryFocus(
                target,
                isSameCategory,
                visibleChannels,
                channelListState,
                focusRequesters,
                categoryFocusTransitionInProgress,
            )
        }
    }
}

private const val CATEGORY_FOCUS_TRANSITION_SAFETY_MS = 1_500L
