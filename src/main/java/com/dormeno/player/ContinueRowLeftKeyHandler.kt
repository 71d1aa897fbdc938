/*
 * Consumes only Left key-down events by moving focus to the given row requester; key-up events and
 * other keys return false, so they are left to other handlers.
 */
package com.dormeno.player

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class ContinueRowLeftKeyHandler(
    private val rowFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key != Key.DirectionLeft) return false
        rowFocusRequester.requestFocus()
        return true
    }
}
