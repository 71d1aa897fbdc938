/*
 * Renders the Exit button of the exit confirmation dialog. Clicking it finishes the given
 * activity, and does nothing when the activity is null.
 */
package com.dormeno

import android.app.Activity
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import com.dormeno.ui.theme.PlayerAppTextPrimary

@Composable
internal fun ExitConfirmConfirmButton(
    activity: Activity?,
    exitDialogNavigationStarted: MutableState<Boolean>
) {
    val modifier = Modifier
        .testTag("exit_confirmation_confirm_button")
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) {
                // As on the Cancel button, a key press sets the flag that dialog navigation has
                // begun.
                exitDialogNavigationStarted.value = true
            }
            // Not consuming the event keeps the button's own key and click handling intact.
            false
        }
    TextButton(
        onClick = { activity?.finish() },
        modifier = modifier,
        content = {
            Text(
                text = "Exit",
                color = PlayerAppTextPrimary
            )
        }
    )
}
