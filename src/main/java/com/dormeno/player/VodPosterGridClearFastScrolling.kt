/*
 * Waits 400 ms, then sets the given fast-scrolling flag back to false.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun vodPosterGridClearFastScrolling(fastScrolling: MutableState<Boolean>) {
    delay(400)
    fastScrolling.value = false
}
