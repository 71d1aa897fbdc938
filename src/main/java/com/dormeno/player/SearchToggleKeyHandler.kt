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
 * D-pad key handler for the magnifier button.
 *
 * DPAD handling:
 * - LEFT: Cancel any pending keyboard hide job and start a new one that moves
 *   focus to the search field and then hides the keyboard.
 * - RIGHT: Call onNavigateRightFromMagnifier. Not consumed when there is no callback.
 * - DOWN: Call onNavigateDownFromSearchArea. Not consumed when there is no callback.
 * - Other keys: Not consumed.
 */
internal class SearchToggleKeyHandler(
    private val coroutineScope: CoroutineScope,
    private val onNavigateRightFromMagnifier: (() -> Unit)?,
    private val onNavigateDownFromSearchArea: (() -> Unit)?,
    private val hideKeyboardJob: MutableState<Job?>,
    private val resolvedFieldFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act; key-up events always return false and pass on.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                // Move focus to the field, then hide the keyboard.
                hideKeyboardJob.value?.cancel()
                // Cancelling first keeps at most one hide job from this handler pending, and
                // storing the new job lets a later press cancel it.
                hideKeyboardJob.value = coroutineScope.launch {
                    resolvedFieldFocusRequester.requestFocusWithRetry(1)
                    // Runs only after the focus request returns, so the keyboard is hidden once
                    // focus has been sent to the field.
                    keyboardController.hideKeyboardRobustly()
                }
                true
            }
            Key.DirectionRight -> {
                // Move right via callback
                val rightCallback = onNavigateRightFromMagnifier
                // With no callback the key is left unconsumed for other handlers.
                if (rightCallback != null) {
                    rightCallback()
                    true
                } else {
                    false
                }
            }
            Key.DirectionDown -> {
                // Move down via callback
                val downCallback = onNavigateDownFromSearchArea
                // With no callback the key is left unconsumed for other handlers.
                if (downCallback != null) {
                    downCallback()
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
