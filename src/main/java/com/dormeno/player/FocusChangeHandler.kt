/*
 * Copies each focus change reported to it into a shared boolean state.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState

private class FocusChangeHandler(
    private val focusedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        focusedState.value = focused
    }
}
