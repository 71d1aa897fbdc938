/*
 * Turns horizontal drags into one-step moves of the channel surf highlight. A running sum of drag
 * deltas is cleared at drag start, end and cancel. Whenever that sum crosses the threshold in
 * either direction, moveHighlight gets the shared highlight, channel and category state with an
 * offset, and the sum starts again from zero. Drag start also shows the carousel, and
 * resetHideTimer runs at start, on every delta and at the end.
 */
package com.dormeno

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dormeno.parser.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Pointer-input handler for horizontal channel surf gestures.
 *
 * Dragging left past the threshold moves the highlight by +1;
 * dragging right past the threshold moves it by -1.
 */
internal class ChannelSurfDragHandler(
        private val channelSurfCarouselVisible: MutableState<Boolean>,
        private val coroutineScope: CoroutineScope,
        private val channelSurfHideJob: MutableState<Job?>,
        private val dragThresholdPx: Float,
        private val channelSurfHighlightUrl: MutableState<String?>,
        private val currentChannel: MutableState<Channel?>,
        private val channelSurfCategoryChannels: MutableState<List<Channel>>
) : PointerInputEventHandler {

    /**
     * Net horizontal movement since the last step or drag start, in pixels; negative means
     * leftward.
     */
    private var dragAccumulatorPx = 0f

    override suspend fun PointerInputScope.invoke() {
        // Each delta is consumed, so other handlers see it as already used.
        detectHorizontalDragGestures(
            onDragStart = {
                dragAccumulatorPx = 0f
                channelSurfCarouselVisible.value = true
                resetHideTimer(coroutineScope, channelSurfHideJob, channelSurfCarouselVisible)
            },
            onDragEnd = {
                dragAccumulatorPx = 0f
                resetHideTimer(coroutineScope, channelSurfHideJob, channelSurfCarouselVisible)
            },
            onDragCancel = {
                dragAccumulatorPx = 0f
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                dragAccumulatorPx += dragAmount
                resetHideTimer(coroutineScope, channelSurfHideJob, channelSurfCarouselVisible)
                when {
                    // Leftward drags build a negative sum. With a threshold of 40, deltas of -15,
                    // -15 and -15 reach -45, which fires this branch once.
                    dragAccumulatorPx <= -dragThresholdPx -> {
                        moveHighlight(
                            channelSurfHighlightUrl,
                            currentChannel,
                            channelSurfCategoryChannels,
                            channelSurfCarouselVisible,
                            coroutineScope,
                            channelSurfHideJob,
                            offset = +1
                        )
                        // Clearing the sum means each step needs a full threshold of new movement,
                        // so a long drag makes one step per threshold covered; any overshoot is
                        // dropped.
                        dragAccumulatorPx = 0f
                    }
                    // Mirror of the leftward case: a rightward sum at or above the threshold steps
                    // back by one.
                    dragAccumulatorPx >= dragThresholdPx -> {
                        moveHighlight(
                            channelSurfHighlightUrl,
                            currentChannel,
                            channelSurfCategoryChannels,
                            channelSurfCarouselVisible,
                            coroutineScope,
                            channelSurfHideJob,
                            offset = -1
                        )
                        dragAccumulatorPx = 0f
                    }
                }
            }
        )
    }
}
