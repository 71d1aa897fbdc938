/*
 * Renders the Cancel button of the exit confirmation dialog. Clicking it closes the dialog by
 * setting showExitConfirmation to false, and cancelFocusRequester lets the caller move focus onto
 * this button.
 */
package com.dormeno

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import com.dormeno.ui.theme.PlayerAppTextPrimary

@Composable
internal fun ExitConfirmCancelButton(
    cancelFocusRequester: FocusRequester,
    exitDialogNavigationStarted: MutableState<Boolean>,
    showExitConfirmation: MutableState<Boolean>
) {
    val modifier = Modifier
        .testTag("exit_confirmation_cancel_button")
        .focusRequester(cancelFocusRequester)
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) {
                // Any key press on this button marks the shared flag that navigation inside the
                // dialog has started. This code only ever sets the flag to true.
                exitDialogNavigationStarted.value = true
            }
            // Returning false leaves the event unconsumed, so focus movement and the click still
            // work.
            false
        }
    TextButton(
        onClick = { showExitConfirmation.value = false },
        modifier = modifier,
        content = {
            Text(
                text = "Cancel",
                color = PlayerAppTextPrimary
            )
        }
    )
}
