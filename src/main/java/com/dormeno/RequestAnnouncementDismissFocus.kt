/*
 * Requests focus for the announcement dismiss control, with retries, only while the requested flag
 * is true. Otherwise it does nothing.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.player.requestFocusWithRetry
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.requestAnnouncementDismissFocus(
    announcementDismissFocusRequester: FocusRequester,
    announcementDismissFocusRequested: MutableState<Boolean>
) {
    if (announcementDismissFocusRequested.value) {
        announcementDismissFocusRequester.requestFocusWithRetry()
    }
}
