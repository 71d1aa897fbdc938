/*
 * Renders the update prompt's confirm button. A click clears the pending update so the prompt
 * closes, sets the shared auto-start flag and opens the updates settings screen. The focus
 * requester lets the dialog move focus onto this button.
 */
package com.dormeno

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.navigation.NavHostController
import com.dormeno.data.AppVersionResponse

@Composable
internal fun UpdateConfirmButton(
    updateConfirmFocusRequester: FocusRequester,
    navController: NavHostController,
    updateAvailable: MutableState<AppVersionResponse?>,
    autoStartUpdateDownload: MutableState<Boolean>,
) {
    TextButton(
        onClick = remember(navController) {
            {
                // Null means no update is being offered, so clearing it closes the prompt before
                // the navigation below.
                updateAvailable.value = null
                autoStartUpdateDownload.value = true
                navController.navigate("settings/updates")
            }
        },
        modifier = Modifier
            .testTag("update_available_confirm_button")
            .focusRequester(updateConfirmFocusRequester),
        content = { Text("Upgrade") },
    )
}
