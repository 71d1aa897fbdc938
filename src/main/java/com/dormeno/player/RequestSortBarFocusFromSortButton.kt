/*
 * Requests sort bar focus exactly as requestSortBarFocusFromBar does.
 */
package com.dormeno.player

import androidx.compose.ui.focus.FocusRequester

suspend fun requestSortBarFocusFromSortButton(sortBarFocusRequester: FocusRequester) {
    sortBarFocusRequester.requestFocusWithRetry(1)
}
