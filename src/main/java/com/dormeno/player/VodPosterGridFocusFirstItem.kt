package com.dormeno.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun vodPosterGridFocusFirstItem(
    focusFirstItemToken: Int,
    items: List<VodItem>,
    onFocusSettled: (() -> Unit)?,
    requestedFocusMediaId: String,
    gridState: LazyGridState,
    focusRequestersByMediaId: Map<String, FocusRequester>
) {
    // A non-positive token means no focus request, and an empty list has nothing to focus.
    if (focusFirstItemToken <= 0 || items.isEmpty()) return
    // Falls back to index 0 when the requested media ID is not in the list.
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
    onFocusSettled?.invoke()
}
