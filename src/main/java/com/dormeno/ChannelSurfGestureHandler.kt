package com.dormeno

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Watches each gesture on the channel surf carousel.
 *
 * When a pointer goes down, the pending auto-hide job is cancelled. Once all
 * pointers are released, the hide timer is restarted if the carousel is visible.
 */
internal class ChannelSurfGestureHandler(
        private val channelSurfHideJob: MutableState<Job?>,
        private val channelSurfCarouselVisible: MutableState<Boolean>,
        private val coroutineScope: CoroutineScope
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Runs once per gesture and loops for the next one, so every touch cancels and later
        // restarts the hide timer.
        awaitEachGesture {
            // Wait for any pointer to go down on the Initial pass, including
            // downs that were already consumed.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

            // Cancelling on down keeps the carousel from hiding while a finger is on it.
            val hideJob = channelSurfHideJob.value
            hideJob?.cancel()

            // Wait on the Initial pass until every pointer is released.
            var event = awaitPointerEvent(PointerEventPass.Initial)
            // Any pointer still pressed keeps the loop waiting, so with multiple fingers the timer
            // restarts only after the last lift.
            while (event.changes.any { it.pressed }) {
                event = awaitPointerEvent(PointerEventPass.Initial)
            }

            // If the carousel is showing, restart the hide timer.
            if (channelSurfCarouselVisible.value) {
                // A hidden carousel stays hidden.
                resetHideTimer(
                        coroutineScope,
                        channelSurfHideJob,
                        channelSurfCarouselVisible
                )
            }
        }
    }
}
