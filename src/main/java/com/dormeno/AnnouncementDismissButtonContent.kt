/*
 * Renders a focusable "Dismiss" text button. A click hands the scope, the shared announcement
 * queue and the API to dismissCurrentAnnouncement. The focus requester passed in is attached to
 * the button so that other code can move focus onto it.
 */
package com.dormeno

import androidx.compose.foundation.focusable
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import com.dormeno.data.AnnouncementApi
import com.dormeno.data.AnnouncementResponse
import kotlinx.coroutines.CoroutineScope

internal class AnnouncementDismissButtonContent(
    private val focusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val api: AnnouncementApi,
    private val queue: MutableState<List<AnnouncementResponse>>,
) {
    @Composable
    operator fun invoke() {
        val buttonModifier = modifier()
        // The click lambda is remembered, so the same instance is reused across recompositions
        // while scope and api stay the same.
        val onClick = remember(scope, api) {
            {
                dismissCurrentAnnouncement(
                    scope = scope,
                    queue = queue,
                    api = api,
                )
            }
        }
        TextButton(
            onClick = onClick,
            modifier = buttonModifier,
        ) {
            Text(text = "Dismiss")
        }
    }

    /**
     * The test tag lets UI tests find the button, and focusable lets the attached focus requester
     * actually give it focus.
     */
    private fun modifier(): Modifier {
        return Modifier
            .testTag("announcement_dismiss_button")
            .focusRequester(focusRequester)
            .focusable()
    }
}
