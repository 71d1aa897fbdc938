/*
 * Handles Up and Down key-down events on one row: Up from row 0 focuses the tabs, moves that stay
 * in range go through moveFocusToRow, and every such Up or Down press is consumed.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class MediaShelfVerticalKeyHandler(
    private val index: Int,
    private val coroutineScope: CoroutineScope,
    private val items: List<ContinueItem>,
    private val tabFocusRequester: FocusRequester,
    private val focusRequesters: MutableMap<Int, FocusRequester>,
    private val pendingFocusJob: MutableState<Job?>,
    private val listState: LazyListState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // Down adds 1 and Up subtracts 1 from the index, and any other key is left unconsumed.
        val direction = when (event.key) {
            Key.DirectionDown -> 1
            Key.DirectionUp -> -1
            else -> return false
        }
        val targetIndex = index + direction
        // Only row 0 going Up gives a negative target (0 + -1 = -1), and the tab focus request is
        // launched in a coroutine.
        if (targetIndex < 0) {
            coroutineScope.launch { tabFocusRequester.requestFocusWithRetry() }
            return true
        }
        // Down on the last row, for example index 4 of 5 items, targets 5; the press is still
        // consumed, so default focus movement is skipped.
        if (targetIndex !in items.indices) return true
        moveFocusToRow(
            targetIndex = targetIndex,
            delta = direction,
            rowFocusRequesters = focusRequesters,
            scope = coroutineScope,
            pendingFocusJob = pendingFocusJob,
            listState = listState
        )
        return true
    }
}
