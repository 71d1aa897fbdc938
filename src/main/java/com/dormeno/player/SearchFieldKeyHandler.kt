package com.dormeno.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * D-pad key handler for the search field.
 *
 * DPAD handling strategy:
 * - UP: Consume silently; nothing else happens.
 * - DOWN: Mark the coming field focus loss as expected, then call
 *   onNavigateDownFromSearchArea. Not consumed when there is no callback.
 * - RIGHT: Mark the coming field focus loss as expected and move focus to the
 *   magnifier button.
 * - CENTER / ENTER: Cancel any pending keyboard hide job, then call show().
 *   The event is not consumed.
 */
internal class SearchFieldKeyHandler(
    private val onNavigateDownFromSearchArea: (() -> Unit)?,
    private val coroutineScope: CoroutineScope,
    private val keyboardController: SoftwareKeyboardController?,
    private val expectingFieldFocusLoss: MutableState<Boolean>,
    private val resolvedMagnifierFocusRequester: FocusRequester,
    private val hideKeyboardJob: MutableState<Job?>
) : (KeyEvent) -> Boolean {

    /**
     * Only key-down events act, so each press runs once; key-up events always return false and
     * pass on.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                // Consume UP without moving focus.
                true
            }
            Key.DirectionDown -> {
                // Hand focus to the area below via callback.
                // Set expectingFieldFocusLoss so the field's focus loss is treated as intended.
                val downCallback = onNavigateDownFromSearchArea
                if (downCallback != null) {
                    // Set before the callback, since the callback may move focus at once and that
                    // focus loss must already see the flag. With no callback the flag stays unset
                    // and the key is left unconsumed.
                    expectingFieldFocusLoss.value = true
                    downCallback()
                    true
                } else {
                    false
                }
            }
            Key.DirectionRight -> {
                // Move focus to the magnifier button.
                // Set expectingFieldFocusLoss so the field's focus loss is treated as intended.
                expectingFieldFocusLoss.value = true
                coroutineScope.launch {
                    resolvedMagnifierFocusRequester.requestFocusWithRetry(1)
                }
                true
            }
            Key.DirectionCenter, Key.Enter -> {
                // Cancel any pending keyboard hide, then show the keyboard
                hideKeyboardJob.value?.cancel()
                keyboardController?.show()
                // Returning false leaves the key for other handlers after the keyboard is shown.
                false
            }
            else -> false
        }
    }
}
