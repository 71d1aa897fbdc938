package com.dormeno.player

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/**
 * Hace una solicitud de foco que tolera el mount asíncrono del composable.
 * Si [FocusRequester.requestFocus] lanza porque el nodo no está attached,
 * espera 1 frame y vuelve a intentar. Tras una solicitud exitosa, sigue
 * reforzándola durante 8 frames.
 */
suspend fun FocusRequester.requestFocusWithRetry(maxAttempts: Int = 30) {
    var requestSucceeded = false
    var postSuccessFrames = 0
    repeat(maxAttempts) {
        try {
            requestFocus()
            requestSucceeded = true
        } catch (_: IllegalStateException) {
            // Modifier.focusRequester todavía no está attached. Vuelve a intentar.
        }
        // Once a request succeeds, every later iteration counts toward the 8, even if requestFocus
        // throws again. The function returns on the 8th counted iteration without waiting another
        // frame. If maxAttempts runs out first, it just ends.
        if (requestSucceeded) {
            postSuccessFrames++
            if (postSuccessFrames >= FOCUS_REINFORCE_FRAMES) return
        }
        withFrameNanos { }
    }
}

/**
 * Pide foco y reintenta una vez por frame hasta que [isFocused]
 * devuelva true o se agoten los intentos.
 *
 * El polling de [isFocused] corre ANTES del requestFocus en cada
 * iteración: si el target ya está enfocado se sale sin tocar nada.
 *
 * @param maxAttempts Máximo # de polls totales (cada poll ≈ 1 frame).
 */
suspend fun FocusRequester.requestFocusUntilConfirmed(
    isFocused: () -> Boolean,
    maxAttempts: Int = 60
) {
    repeat(maxAttempts) {
        // Checking before the request avoids re-requesting focus on a target that already has it.
        if (isFocused()) return
        try {
            requestFocus()
        } catch (_: IllegalStateException) {
            // FocusRequester todavía no attached; el siguiente poll lo recoge.
        }
        withFrameNanos { }
    }
}

private const val ENSURE_VISIBLE_ATTEMPTS = 8
private const val FOCUS_REINFORCE_FRAMES = 8
private const val NUDGE_ATTEMPTS = 2

/**
 * En los primeros [NUDGE_ATTEMPTS] intentos, si el item no es visible, se
 * desplaza por el tamaño estimado en lugar de saltar con scrollToItem.
 */
private fun shouldNudge(attempt: Int, direction: Int, estimatedItemSize: Int): Boolean =
    attempt < NUDGE_ATTEMPTS && direction != 0 && estimatedItemSize > 0

private fun alignmentOffset(viewport: Int, estimatedItemSize: Int, direction: Int): Int = when {
    // A negative offset for scrollToItem places the item's start below the viewport start. For
    // example, with a 1000 px viewport and an estimated 200 px item, the offset is -800, so the
    // item's end lines up with the viewport end. If the item is larger than the viewport, the
    // offset is clamped to 0.
    direction > 0 -> -(viewport - estimatedItemSize).coerceAtLeast(0) // alinea item fin al final del viewport
    else -> 0                                                        // alinea item inicio al inicio del viewport
}

/**
 * Garantiza que el item de índice [index] esté **completamente visible** dentro
 * del viewport, ajustando posición si es necesario. Si el item no está medido,
 * usa el tamaño del último item visible como estimación.
 *
 * @param direction -1 si se mueve hacia arriba, +1 si se mueve hacia abajo,
 *   0 si no se conoce.
 */
suspend fun LazyListState.ensureIndexFullyVisible(index: Int, direction: Int) {
    repeat(ENSURE_VISIBLE_ATTEMPTS) { attempt ->
        val info = layoutInfo
        val itemInfo = info.visibleItemsInfo.firstOrNull { it.index == index }
        if (itemInfo != null) {
            val itemEnd = itemInfo.offset + itemInfo.size
            val overBottom = itemEnd - info.viewportEndOffset
            val overTop = info.viewportStartOffset - itemInfo.offset
            when {
                overBottom > 0 -> scrollBy(overBottom.toFloat())
                overTop > 0 -> scrollBy(-overTop.toFloat())
                else -> return
            }
        } else {
            // With no visible items the estimate is 0. Nudging is then skipped and the code falls
            // back to scrollToItem.
            val estimated = info.visibleItemsInfo.lastOrNull()?.size ?: 0
            if (shouldNudge(attempt, direction, estimated)) {
                scrollBy((estimated * direction).toFloat())
            } else {
                val viewportSize = info.viewportEndOffset - info.viewportStartOffset
                scrollToItem(index, alignmentOffset(viewportSize, estimated, direction))
            }
        }
        // Waiting a frame lets layoutInfo reflect the scroll before the next check. If the item is
        // never fully visible after 8 attempts, the function ends without reporting it.
        withFrameNanos { }
    }
}

suspend fun LazyGridState.ensureIndexFullyVisible(index: Int, direction: Int) {
    repeat(ENSURE_VISIBLE_ATTEMPTS) { attempt ->
        val info = layoutInfo
        val itemInfo = info.visibleItemsInfo.firstOrNull { it.index == index }
        if (itemInfo != null) {
            // Only the y axis and the height are read, so this assumes the grid scrolls
            // vertically.
            val itemEnd = itemInfo.offset.y + itemInfo.size.height
            val overBottom = itemEnd - info.viewportEndOffset
            val overTop = info.viewportStartOffset - itemInfo.offset.y
            when {
                overBottom > 0 -> scrollBy(overBottom.toFloat())
                overTop > 0 -> scrollBy(-overTop.toFloat())
                else -> return
            }
        } else {
            // Several cells can share a row, so the estimate is the height of the last visible
            // cell.
            val estimated = info.visibleItemsInfo.lastOrNull()?.size?.height ?: 0
            if (shouldNudge(attempt, direction, estimated)) {
                scrollBy((estimated * direction).toFloat())
            } else {
                val viewportSize = info.viewportEndOffset - info.viewportStartOffset
                scrollToItem(index, alignmentOffset(viewportSize, estimated, direction))
            }
        }
        withFrameNanos { }
    }
}

/**
 * Oculta el soft keyboard con reintentos: cinco llamadas a
 * [SoftwareKeyboardController.hide] separadas por 80 ms.
 */
suspend fun SoftwareKeyboardController?.hideKeyboardRobustly() {
    // Five tries spend about 400 ms in total. A null controller still waits out all the delays.
    repeat(5) {
        this?.hide()
        delay(80)
    }
}
