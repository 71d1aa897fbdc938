/*
 * Restores focus to the card of a given mediaId once. It scrolls the card into view when needed,
 * then retries its requester for up to 30 frames. The focusRestored flag records success, so later
 * calls do nothing.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun vodPosterGridRestoreFocus(
    focusRestored: MutableState<Boolean>,
    items: List<VodItem>,
    gridState: LazyGridState,
    focusRequestersByMediaId: Map<String, FocusRequester>,
    restoreFocusMediaId: String
) {
    if (focusRestored.value) return
    val index = items.indexOfFirst { it.mediaId == restoreFocusMediaId }
    // An id not in the list leaves the flag false, so a later call with updated items can still
    // restore.
    if (index < 0) return
    val isVisible = gridState.layoutInfo.visibleItemsInfo.any { it.index == index }
    if (!isVisible) {
        gridState.scrollToItem(index)
    }
    // Each failed try waits one frame. The flag is set only after requestFocus succeeds, so 30
    // misses leave it false.
    repeat(30) {
        val requester = focusRequestersByMediaId[restoreFocusMediaId]
        if (requester != null) {
            try {
                requester.requestFocus()
                focusRestored.value = true
                return
            } catch (_: IllegalStateException) {
            }
        }
        withFrameNanos { }
    }
}
