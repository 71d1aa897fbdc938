/*
 * Moves focus to a VOD card in a lazy grid. The card may not be composed yet, so the code first
 * scrolls it into view if needed. It then polls the focus requester registered under its mediaId
 * for up to 30 frames. vodPosterGridFocusFirstItem picks the target from a requested mediaId,
 * falling back to the first item, and reports completion afterwards.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Scrolls items[targetIndex] into view when it is not laid out, then asks its requester once a
 * frame (up to 30) until the composed card takes focus.
 */
internal suspend fun vodPosterGridFocusVodItem(
    items: List<VodItem>,
    gridState: LazyGridState,
    focusRequestersByMediaId: Map<String, FocusRequester>,
    targetIndex: Int,
) {
    // An index past the end gives null, so nothing scrolls or takes focus.
    val mediaId = items.getOrNull(targetIndex)?.mediaId ?: return
    if (gridState.layoutInfo.visibleItemsInfo.none { it.index == targetIndex }) {
        gridState.scrollToItem(targetIndex)
    }
    // The requester may be missing or not yet attached until the card is laid out, and
    // requestFocus then throws IllegalStateException. That error is swallowed, and the loop waits
    // one frame and tries again. After 30 misses it gives up silently.
    repeat(30) {
        val requester = focusRequestersByMediaId[mediaId]
        if (requester != null) {
            try {
                requester.requestFocus()
                return
            } catch (_: IllegalStateException) {
            }
        }
        withFrameNanos { }
    }
}

internal suspend fun vodPosterGridFocusFirstItem(
    focusFirstItemToken: Int,
    items: List<VodItem>,
    onFocusSettled: (() -> Unit)?,
    requestedFocusMediaId: String,
    gridState: LazyGridState,
    focusRequestersByMediaId: Map<String, FocusRequester>
) {
    // A token of zero or less means no focus request is pending.
    if (focusFirstItemToken <= 0 || items.isEmpty()) return
    // For example, with items [a, b, c], requesting b gives index 1, while an unknown id gives
    // index 0.
    val targetIndex =
        items
            .indexOfFirst { it.mediaId == requestedFocusMediaId }
            .takeIf { it >= 0 } ?: 0
    vodPosterGridFocusVodItem(
        items = items,
        gridState = gridState,
        focusRequestersByMediaId = focusRequestersByMediaId,
        targetIndex = targetIndex
    )
    // This runs after the attempts end, whether or not focus was taken.
    onFocusSettled?.invoke()
}
