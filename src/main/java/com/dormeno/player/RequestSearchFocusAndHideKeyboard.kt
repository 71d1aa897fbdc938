/*
 * Requests focus on the search field with requestFocusWithRetry, and only after that call returns
 * hides the software keyboard.
 */
package com.dormeno.player

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

suspend fun requestSearchFocusAndHideKeyboard(
    searchFieldFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController,
) {
    searchFieldFocusRequester.requestFocusWithRetry(1)
    keyboardController.hideKeyboardRobustly()
}
