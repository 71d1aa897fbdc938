/*
 * Requests search-field focus first, and only after that suspending call returns does it hide the
 * software keyboard.
 */
package com.dormeno.player

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun focusSearchFieldAndHideKeyboard(
    searchFieldFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController
) {
    searchFieldFocusRequester.requestFocusWithRetry()
    keyboardController.hideKeyboardRobustly()
}
