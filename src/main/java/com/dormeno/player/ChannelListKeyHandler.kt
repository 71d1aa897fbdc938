/*
 * Handles D-pad key-down events for one channel-list row at a given index. Left bumps a shared
 * request counter. Up and Down move focus to the neighbouring row and scroll it into view if
 * needed, and Right focuses the preview. A shared job slot lets each move cancel the previous
 * pending one.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.dormeno.parser.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ChannelListKeyHandler(
    private val previewFocusRequester: FocusRequester,
    private val index: Int,
    private val visibleChannels: List<Channel>,
    private val focusRequesters: MutableMap<Int, FocusRequester>,
    private val channelListState: LazyListState,
    private val coroutineScope: CoroutineScope,
    private val focusCategoryRequestIdState: MutableState<Int>,
    private val pendingFocusJobState: MutableState<Job?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up and other event types return false, so they pass through unconsumed.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.DirectionLeft -> {
                // Incrementing gives each press a new value, so repeated Left presses each
                // register as a change.
                focusCategoryRequestIdState.value = focusCategoryRequestIdState.value + 1
                true
            }
            Key.DirectionDown, Key.DirectionUp -> {
                val delta = if (e.key == Key.DirectionDown) 1 else -1
                val nextIndex = index + delta
                when {
                    // Up from the first row is consumed without moving focus.
                    nextIndex < 0 -> true
                    nextIndex >= 0 && nextIndex < visibleChannels.size -> {
                        val req = focusRequesters.getOrPut(nextIndex) { FocusRequester() }
                        // Cancel any in-flight job so only the latest focus action survives.
                        pendingFocusJobState.value?.cancel()
                        pendingFocusJobState.value = null
                        try {
                            // requestFocus throws IllegalStateException if the requester is not
                            // attached to a composed row, and the catch below handles that case.
                            req.requestFocus()
                            val info = channelListState.layoutInfo
                            val visible = info.visibleItemsInfo.firstOrNull { it.index == nextIndex }
                            // For example, offset 900, size 100 and viewport end 960 give 1000 >
                            // 960, so the row is scrolled into view.
                            if (visible == null || visible.offset < info.viewportStartOffset || visible.offset + visible.size > info.viewportEndOffset) {
                                pendingFocusJobState.value = coroutineScope.launch {
                                    scrollTargetChannelIntoView(channelListState, nextIndex, delta)
                                }
                            }
                        } catch (_: IllegalStateException) {
                            // The job is stored so the next key press can cancel it.
                            pendingFocusJobState.value = coroutineScope.launch {
                                focusAdjacentChannelRow(nextIndex, delta, focusRequesters, channelListState)
                            }
                        }
                        true
                    }
                    else -> true
                }
            }
            Key.DirectionRight -> {
                try {
                    previewFocusRequester.requestFocus()
                } catch (_: IllegalStateException) { }
                true
            }
            else -> false
        }
    }
}
