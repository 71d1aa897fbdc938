/*
 * Suspends while the given requester is asked for focus through requestFocusWithRetry.
 */
package com.dormeno.player

import androidx.compose.ui.focus.FocusRequester

suspend fun requestCancelFocus(cancelFocusRequester: FocusRequester) {
    cancelFocusRequester.requestFocusWithRetry()
}
