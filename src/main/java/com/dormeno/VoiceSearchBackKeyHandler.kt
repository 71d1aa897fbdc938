package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Swallows all key events while voice search blocks input; Back release ends the blocking. */
private class VoiceSearchBackKeyHandler(
    private val voiceSearchBlocking: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!voiceSearchBlocking.value) return false
        // The block ends on release, so the matching press is swallowed too.
        if (event.key == Key.Back && event.type == KeyEventType.KeyUp) {
            voiceSearchBlocking.value = false
        }
        // Every event is consumed while blocking, including the Back release, so Back does not
        // also navigate.
        return true
    }
}
