/*
 * Moves focus to the first visible channel once per submitted search request. A request is pending
 * while searchFocusRequestId exceeds handledSearchFocusRequestId. It is served only once the query
 * is non-blank, no search is running and rows exist; it is then marked handled.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import com.dormeno.parser.Channel

suspend fun searchFocusEffect(
    searchInProgress: Boolean,
    visibleChannels: List<Channel>,
    searchFocusRequestId: MutableState<Int>,
    handledSearchFocusRequestId: MutableState<Int>,
    submittedSearchQuery: MutableState<String>,
    channelListState: LazyListState,
    focusRequesters: Map<Int, FocusRequester>
) {
    // Any failed condition returns without marking the request handled, so a later call can still
    // serve it.
    if (readSearchFocusRequestId(searchFocusRequestId) <= readHandledSearchFocusRequestId(handledSearchFocusRequestId) ||
        readSubmittedSearchQuery(submittedSearchQuery).isBlank() ||
        searchInProgress ||
        visibleChannels.isEmpty()
    ) {
        return
    }

    // Captured once, so every attempt targets the same channel.
    val targetChannelUrl = visibleChannels.first().url
    // Request focus on the first row once per frame for eight frames.
    repeat(8) {
        focusChannelRow(
            visibleChannels = visibleChannels,
            channelListState = channelListState,
            focusRequesters = focusRequesters,
            targetUrl = targetChannelUrl
        )
        // An empty frame callback just suspends until the next frame.
        withFrameNanos { }
    }

    // Re-reads the id, so a request made during these frames is also marked handled.
    writeHandledSearchFocusRequestId(handledSearchFocusRequestId, readSearchFocusRequestId(searchFocusRequestId))
}

private fun readSearchFocusRequestId(searchFocusRequestId: MutableState<Int>): Int = searchFocusRequestId.value

private fun readHandledSearchFocusRequestId(handledSearchFocusRequestId: MutableState<Int>): Int =
    handledSearchFocusRequestId.value

private fun readSubmittedSearchQuery(submittedSearchQuery: MutableState<String>): String = submittedSearchQuery.value

private fun writeHandledSearchFocusRequestId(handledSearchFocusRequestId: MutableState<Int>, value: Int) {
    handledSearchFocusRequestId.value = value
}
