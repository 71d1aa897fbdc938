/*
 * Adds touch activation, as Modifier extensions, to TV Material components that otherwise respond
 * to DPAD keys. The long-press variant also turns a held center or Enter key into a long press. It
 * uses a remembered flag shared by the KeyDown and KeyUp branches, so the long-press callback
 * fires once per hold and the key-up that follows it is swallowed.
 */
package com.dormeno.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput

/** TV Material surfaces keep DPAD handling but also activate on touch. */
@Composable
fun Modifier.tapToActivate(onClick: () -> Unit): Modifier {
    // The pointerInput(Unit) coroutine is never restarted, so it reads the latest lambda through
    // this state after recomposition.
    val currentOnClick = rememberUpdatedState(onClick)
    return pointerInput(Unit) {
        detectTapGestures(onTap = { currentOnClick.value() })
    }
}

@Composable
fun Modifier.tapToActivateWithLongPress(
    onClick: () -> Unit,
    onLongPress: () -> Unit,
): Modifier {
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    val longPressFired = remember { mutableStateOf(false) }

    return pointerInput(Unit) {
        detectTapGestures(
            onTap = { currentOnClick.value() },
            onLongPress = { currentOnLongPress.value() },
        )
    }.onPreviewKeyEvent { event ->
        val isActivationKey = event.key == Key.DirectionCenter || event.key == Key.Enter
        if (!isActivationKey) return@onPreviewKeyEvent false

        when (event.type) {
            KeyEventType.KeyDown -> {
                // KeyDown repeats while the key is held. The flag lets only the first repeat
                // marked as a long press fire the callback. A plain key-down returns false, so the
                // surface still handles it normally.
                if (event.nativeKeyEvent.isLongPress && !longPressFired.value) {
                    longPressFired.value = true
                    currentOnLongPress.value()
                    true
                } else {
                    false
                }
            }
            // The key-up is consumed only after a long press, so that release is not passed on.
            // Resetting the flag prepares for the next press.
            KeyEventType.KeyUp -> {
                val consumed = longPressFired.value
                longPressFired.value = false
                consumed
            }
            else -> false
        }
    }
}
