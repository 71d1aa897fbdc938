/*
 * Turns D-pad key-down events into handling decisions for the preview panel. Left runs the
 * optional callback, the other three arrows are consumed, and every other key passes through.
 */
package com.dormeno.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PreviewPanelKeyHandler(
    private val onNavigateLeft: (() -> Unit)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        var handled = false
        when (event.key) {
            Key.DirectionLeft -> { onNavigateLeft?.invoke(); handled = true }
            // These keys are reported as handled without any action, so they are consumed here and
            // go no further.
            Key.DirectionRight, Key.DirectionUp, Key.DirectionDown -> handled = true
        }
        return handled
    }
}
