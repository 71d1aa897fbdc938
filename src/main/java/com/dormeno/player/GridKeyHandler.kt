/*
 * Turns D-pad key events on a VOD poster grid into focus moves between cards. Each card's handler
 * reads the current layout for the column count, picks a target index and calls moveFocusTo, which
 * cancels the previous move's jobs and then either focuses at once or launches a step job. The job
 * holders come from outside, so all handlers given the same holders cancel and replace the same
 * jobs. Held direction keys also raise fastScrolling, which the key release or a 250 ms timer
 * clears.
 */
package com.dormeno.player

import android.os.SystemClock
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The four D-pad directions; held, they drive fast scrolling. */
internal val GRID_DIRECTION_KEYS: Set<Key> =
    setOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)

/** Cells per row, read from the laid-out row; 1 before the grid is laid out. */
internal fun resolveColumnCount(gridState: LazyGridState): Int =
    gridState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.column }?.plus(1) ?: 1

/**
 * Moves focus to items[targetIndex]. A first press asks its requester at once when the card is
 * composed; otherwise, and for held repeats, a step job brings the card into view and focuses it.
 * Each move cancels the jobs of the one before, so an older move cannot pull focus back.
 */
internal fun moveFocusTo(
    items: List<VodItem>,
    focusRequestersByMediaId: Map<String, FocusRequester>,
    coroutineScope: CoroutineScope,
    pendingStepJob: MutableState<Job?>,
    pendingFocusJob: MutableState<Job?>,
    gridState: LazyGridState,
    targetIndex: Int,
    direction: Int,
    instant: Boolean,
) {
    // An index outside items returns before anything is cancelled, so a pending move keeps
    // running.
    val target = items.getOrNull(targetIndex) ?: return
    pendingStepJob.value?.cancel()
    pendingFocusJob.value?.cancel()
    if (instant) {
        try {
            // A card with no requester in the map makes let yield null, so control falls through
            // to the step job.
            focusRequestersByMediaId[target.mediaId]?.let { requester ->
                requester.requestFocus()
                // Focus is already set here; the launched job only scrolls, passing direction on
                // to ensureIndexFullyVisible.
                pendingFocusJob.value = coroutineScope.launch { gridState.ensureIndexFullyVisible(targetIndex, direction) }
                return
            }
        } catch (_: IllegalStateException) {
            // Not attached yet: the step job below scrolls to it first.
        }
    }
    pendingStepJob.value = coroutineScope.launch {
        vodPosterGridFocusVodItem(items, gridState, focusRequestersByMediaId, targetIndex)
    }
}

/** Handles directional keys while a VOD grid card owns focus. */
internal class GridKeyHandler(
    private val fastScrolling: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val onNavigateLeftFromFirstColumn: (() -> Unit)?,
    private val index: Int,
    private val items: List<VodItem>,
    private val onNavigateUp: (() -> Unit)?,
    private val fastScrollingResetJob: MutableState<Job?>,
    private val focusRequestersByMediaId: Map<String, FocusRequester>,
    private val pendingStepJob: MutableState<Job?>,
    private val pendingFocusJob: MutableState<Job?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // The underlying Android event supplies repeatCount and eventTime for the repeat checks
        // below.
        val native = keyEvent.nativeKeyEvent

        if (keyEvent.key in GRID_DIRECTION_KEYS) {
            if (keyEvent.type == KeyEventType.KeyUp) {
                fastScrollingResetJob.value?.cancel()
                fastScrolling.value = false
            } else if (keyEvent.type == KeyEventType.KeyDown && native.repeatCount > 0) {
                // Each auto-repeat sets the flag and restarts a 250 ms timer, so the flag stays
                // true while repeats keep coming and clears 250 ms after the last one even if no
                // KeyUp arrives.
                fastScrolling.value = true
                fastScrollingResetJob.value?.cancel()
                fastScrollingResetJob.value = coroutineScope.launch {
                    delay(250)
                    fastScrolling.value = false
                }
            }
        }

        // KeyUp and other event types return false, so they still reach other handlers after the
        // flag bookkeeping above.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        // Stale auto-repeat events are swallowed without moving focus.
        if (native.repeatCount > 0 && SystemClock.uptimeMillis() - native.eventTime > 100) {
            // An event stamped at 1000 ms and handled at 1150 ms is 150 ms old and is dropped;
            // direction keys are still consumed, other keys pass on. First presses are never
            // dropped.
            return keyEvent.key in GRID_DIRECTION_KEYS
        }

        // Only a first press may focus at once; repeats always go through the step job.
        val isInitialPress = native.repeatCount == 0
        // Visible cells in columns 0 to 4 give 5; rows below are computed as index / columnCount.
        val columnCount = resolveColumnCount(gridState)
        // Null when this card is not among the visible items, which sends Left to the move branch
        // instead of the callback.
        val currentColumn = gridState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == index }?.column

        return when (keyEvent.key) {
            Key.DirectionRight -> {
                if (index + 1 in items.indices) {
                    // With 4 columns, 3 to 4 goes from row 0 to row 1 and gives direction 1, while
                    // 2 to 3 stays on row 0 and gives 0.
                    val crossedRowBoundary = (index + 1) / columnCount > index / columnCount
                    moveFocusTo(
                        items, focusRequestersByMediaId, coroutineScope,
                        pendingStepJob, pendingFocusJob, gridState,
                        targetIndex = index + 1,
                        direction = if (crossedRowBoundary) 1 else 0,
                        instant = isInitialPress,
                    )
                }
                // Right is consumed even at the end of the list.
                true
            }
            Key.DirectionLeft -> {
                // The callback is optional, and Left in column 0 is consumed even when it is null.
                if (currentColumn == 0) {
                    onNavigateLeftFromFirstColumn?.invoke()
                    true
                } else {
                    // From index 0 with an unknown column the target is -1, which moveFocusTo
                    // ignores.
                    moveFocusTo(
                        items, focusRequestersByMediaId, coroutineScope,
                        pendingStepJob, pendingFocusJob, gridState,
                        targetIndex = index - 1, direction = 0, instant = isInitialPress,
                    )
                    true
                }
            }
            Key.DirectionDown -> {
                val downIndex = index + columnCount
                when {
                    downIndex in items.indices -> moveFocusTo(
                        items, focusRequestersByMediaId, coroutineScope,
                        pendingStepJob, pendingFocusJob, gridState,
                        targetIndex = downIndex, direction = 1, instant = isInitialPress,
                    )
                    // With no cell directly below, focus drops to the last item if it sits on a
                    // lower row: 4 columns, 10 items, index 6 gives downIndex 10, and item 9 on
                    // row 2 lies below row 1. The lastIndex check covers an empty list.
                    items.lastIndex >= 0 && items.lastIndex / columnCount > index / columnCount -> moveFocusTo(
                        items, focusRequestersByMediaId, coroutineScope,
                        pendingStepJob, pendingFocusJob, gridState,
                        targetIndex = items.lastIndex, direction = 1, instant = isInitialPress,
                    )
                }
                // Down is consumed whether or not focus moved.
                true
            }
            Key.DirectionUp -> when {
                // First row: hand Up to the caller.
                index < columnCount -> {
                    onNavigateUp?.invoke()
                    true
                }
                index - columnCount >= 0 -> {
                    // Moves one row up: with 4 columns, index 6 goes to 2.
                    moveFocusTo(
                        items, focusRequestersByMediaId, coroutineScope, pendingStepJob,
                        pendingFocusJob, gridState, targetIndex = index - columnCount,
                        direction = -1, instant = isInitialPress,
                    )
                    true
                }
                else -> true
            }
            else -> false
        }
    }
}
