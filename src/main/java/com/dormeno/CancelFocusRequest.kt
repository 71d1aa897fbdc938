/*
 * Requests focus on the given requester only if exit-dialog navigation has not started, reading
 * the flag once per call.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.player.requestFocusWithRetry

suspend fun requestCancelFocusIfNotNavigating(
    cancelFocusRequester: FocusRequester,
    exitDialogNavigationStarted: MutableState<Boolean>,
) {
    if (!exitDialogNavigationStarted.value) {
        cancelFocusRequester.requestFocusWithRetry()
    }
}
