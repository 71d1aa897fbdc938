/*
 * A stateless predicate over Compose key events that returns true only for the press of the up
 * direction key.
 */
package com.dormeno.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object RailItemKeyFilter : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false, so one press and release of the up key matches once rather
        // than twice.
        return event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp
    }
}
