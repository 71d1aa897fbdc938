/*
 * Asks the sort bar requester for focus through requestFocusWithRetry, passing 1.
 */
package com.dormeno.player

import androidx.compose.ui.focus.FocusRequester

suspend fun requestSortBarFocusFromBar(sortBarFocusRequester: FocusRequester) {
    sortBarFocusRequester.requestFocusWithRetry(1)
}
