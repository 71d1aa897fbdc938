/*
 * Shows an announcement's message in a focusable text area that scrolls and is at most 320 dp
 * high, and turns D-pad up and down presses into scroll steps. Focus is requested on the text each
 * time the announcement id changes. If a down press finds the text already at its end, or a scroll
 * step reaches the end, the shared dismissFocusRequested flag is set to true for whatever observes
 * it.
 */
package com.dormeno

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dormeno.data.AnnouncementResponse
import com.dormeno.player.requestFocusWithRetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AnnouncementMessageContent(
    private val announcement: AnnouncementResponse,
    private val scrollState: ScrollState,
    private val textFocusRequester: FocusRequester,
    private val scrollScope: CoroutineScope,
    private val dismissFocusRequested: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val announcementId = announcement.id
        // Keyed on the id, so a new announcement restarts the effect and asks for focus again,
        // while recompositions of the same announcement do not.
        LaunchedEffect(announcementId) {
            textFocusRequester.requestFocusWithRetry()
        }

        val density = LocalDensity.current
        // The step is 120 dp in pixels for the current density, for example 360 px at density 3.0.
        val scrollStepPx = with(density) { 120.dp.toPx() }
        val messageModifier = modifier()
        val onKey = remember(scrollState, scrollScope, scrollStepPx) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) {
                    // Only key-down events are handled, and returning false leaves key-up events
                    // unconsumed.
                    false
                } else {
                    when {
                        // Once the message is scrolled to the end, focus moves on to the dismiss button.
                        event.key == Key.DirectionDown -> {
                            // maxValue is 0 when the text fits, so for a short message the first
                            // down press sets the flag at once.
                            if (scrollState.value >= scrollState.maxValue) {
                                dismissFocusRequested.value = true
                            } else {
                                // scrollBy suspends, so it runs in the scope, and the end check is
                                // repeated once the scroll has changed the value.
                                scrollScope.launch {
                                    scrollState.scrollBy(scrollStepPx)
                                    if (scrollState.value >= scrollState.maxValue) {
                                        dismissFocusRequested.value = true
                                    }
                                }
                            }
                            // Down is consumed even when it only sets the flag, so it never
                            // reaches the default focus movement.
                            true
                        }

                        // At the top, where value is 0, up is not consumed and falls through to
                        // normal focus handling.
                        event.key == Key.DirectionUp && scrollState.value > 0 -> {
                            scrollScope.launch {
                                scrollState.scrollBy(-scrollStepPx)
                            }
                            true
                        }

                        else -> false
                    }
                }
            }
        }

        Text(
            text = announcement.message,
            modifier = messageModifier.onPreviewKeyEvent(onKey),
        )
    }

    /**
     * The 320 dp height cap is what makes longer messages scroll with the shared scroll state.
     */
    private fun modifier(): Modifier {
        return Modifier
            .testTag("announcement_message")
            .heightIn(max = 320.dp)
            .verticalScroll(scrollState)
            .focusRequester(textFocusRequester)
            .focusable()
    }
}
