package com.dormeno.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends once and returns at once if fastScrolling is already false; showPoster is only set
 * true.
 */
suspend fun observeFastScrolling(
    fastScrolling: State<Boolean>,
    showPoster: MutableState<Boolean>,
) {
    // Wait until fast scrolling has stopped before showing the poster.
    snapshotFlow { fastScrolling.value }
        .first { !it }
    showPoster.value = true
}
