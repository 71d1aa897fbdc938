// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves:
// only the members this app calls, drawn with Compose foundation/material3.
// This file holds the stand-in's own shared focus and key handling (not a tv-material member).
//
// A TV surface is always focusable (also in touch mode) and is activated from the keyboard or
// D-pad: Enter, NumPadEnter or DPad center, pressed and released while it has focus. It does not
// react to pointer taps: the app adds its own tap handling (tapToActivate) on top, so a tap
// handler here would fire the action twice or replace the app's tap action.
package androidx.tv.material3

import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

private fun isActivationKey(key: Key): Boolean =
    key == Key.Enter || key == Key.NumPadEnter || key == Key.DirectionCenter

/**
 * Focus target plus key activation. [focused] receives this node's own focus state (not that of
 * focusable children); [onFocused] runs each time the node gains focus. A disabled node stays
 * focusable but ignores activation.
 */
@Composable
internal fun Modifier.tvActivatable(
    focused: MutableState<Boolean>,
    enabled: Boolean,
    onClick: () -> Unit,
    role: Role,
    selected: Boolean? = null,
    onFocused: (() -> Unit)? = null,
): Modifier {
    val currentOnClick = rememberUpdatedState(onClick)
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnFocused = rememberUpdatedState(onFocused)
    // Set by an activation key-down received while focused; a key-up only activates after it.
    val keyDown = remember { booleanArrayOf(false) }
    return this
        .semantics {
            this.role = role
            if (selected != null) this.selected = selected
            if (!enabled) disabled()
            onClick {
                if (currentEnabled.value) {
                    currentOnClick.value()
                    true
                } else {
                    false
                }
            }
        }
        .onFocusChanged { state ->
            val wasFocused = focused.value
            focused.value = state.isFocused
            if (!state.isFocused) keyDown[0] = false
            if (state.isFocused && !wasFocused) currentOnFocused.value?.invoke()
        }
        .onKeyEvent { event ->
            // Keys that bubble up from a focused child are left alone.
            if (!focused.value || !isActivationKey(event.key)) return@onKeyEvent false
            when (event.type) {
                KeyEventType.KeyDown -> {
                    keyDown[0] = true
                    true
                }
                KeyEventType.KeyUp -> {
                    if (keyDown[0]) {
                        keyDown[0] = false
                        if (currentEnabled.value) currentOnClick.value()
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        .focusable()
}
