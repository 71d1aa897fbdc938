package com.dormeno

import androidx.compose.ui.focus.FocusRequester
import com.dormeno.player.requestFocusWithRetry

/**
 * Pede foco ao `surfFocusRequester`, com novas tentativas.
 */
class SurfFocusRequest(
    private val surfFocusRequester: FocusRequester,
) {
    suspend operator fun invoke() {
        // This is a suspend call, so it can only run from a coroutine.
        surfFocusRequester.requestFocusWithRetry()
    }
}
