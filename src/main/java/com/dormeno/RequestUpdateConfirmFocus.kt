package com.dormeno

import androidx.compose.ui.focus.FocusRequester
import com.dormeno.player.requestFocusWithRetry

/**
 * Moves focus to the update dialog's confirm button, retrying until the request succeeds.
 */
internal suspend fun requestUpdateConfirmFocus(requester: FocusRequester) {
    // Suspends the caller, so run it from a coroutine such as LaunchedEffect.
    requester.requestFocusWithRetry()
}
