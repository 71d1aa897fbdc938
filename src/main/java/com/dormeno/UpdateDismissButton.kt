/*
 * Renders the update prompt's dismiss button. A click closes the prompt by clearing the pending
 * update and, if the snooze box is ticked, first saves a time before which update prompts stay
 * hidden.
 */
package com.dormeno

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dormeno.data.AppVersionResponse
import com.dormeno.data.UpdateSnoozeStore

@Composable
internal fun UpdateDismissButton(
    snoozeChecked: MutableState<Boolean>,
    updateSnoozeStore: UpdateSnoozeStore,
    updateAvailable: MutableState<AppVersionResponse?>,
) {
    TextButton(
        onClick = remember(snoozeChecked, updateSnoozeStore) {
            {
                // When ticked, the saved deadline is now plus 2,592,000,000 ms (30 × 86,400,000),
                // an absolute epoch-millisecond time; when unticked, only the prompt closes.
                if (snoozeChecked.value) {
                    // Snooze update prompts for 30 days.
                    updateSnoozeStore.writeSnoozedUntil(
                        System.currentTimeMillis() + 2_592_000_000L
                    )
                }
                updateAvailable.value = null
            }
        },
        modifier = Modifier.testTag("update_available_dismiss_button"),
        content = { Text("Not now") },
    )
}
