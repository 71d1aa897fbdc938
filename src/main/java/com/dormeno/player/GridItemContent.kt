/*
 * Builds one card of a lazy VOD grid from state that all cards share: the item list, progress and
 * favorite lookups, a map of focus requesters, and the job holders and fast-scrolling flag used
 * for key navigation. Content looks up the item at the given index and attaches its focus
 * requester and a remembered GridKeyHandler as a preview key handler. It also wraps the two toggle
 * callbacks so they carry the item, then passes everything to VodItemCard. The requester map is
 * filled here, and the key handlers of other cards read it to move focus.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Composes one VOD grid card together with its key handling. */
internal class GridItemContent(
    private val items: List<VodItem>,
    private val focusRequestersByMediaId: MutableMap<String, FocusRequester>,
    private val statusByMediaId: Map<String, PlaybackProgressEntity>,
    private val favoriteMediaIds: Set<String>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val onNavigateLeftFromFirstColumn: (() -> Unit)?,
    private val navigationItems: List<VodItem>,
    private val onNavigateUp: (() -> Unit)?,
    private val onItemSelected: (VodItem) -> Unit,
    private val onItemFocused: (VodItem) -> Unit,
    private val onToggleWatched: (VodItem) -> Unit,
    private val onToggleFavorite: (VodItem) -> Unit,
    private val iconPainters: VodCardIconPainters,
    private val fastScrolling: MutableState<Boolean>,
    private val fastScrollingResetJob: MutableState<Job?>,
    private val pendingStepJob: MutableState<Job?>,
    private val pendingFocusJob: MutableState<Job?>,
) {
    @Composable
    fun Content(scope: LazyGridItemScope, index: Int) {
        // The index must be a position in items, and the same index is given to the key handler as
        // a position in navigationItems.
        val item = items[index]
        // One focus requester per media id, created on first use.
        val focusRequester = focusRequestersByMediaId.getOrPut(item.mediaId) { FocusRequester() }
        // Null when the item has no progress entry.
        val status = statusByMediaId[item.mediaId]
        val isFavorite = favoriteMediaIds.contains(item.mediaId)

        val itemModifier = Modifier
            .focusRequester(focusRequester)
            .onPreviewKeyEvent(
                remember(coroutineScope, gridState, onNavigateLeftFromFirstColumn, navigationItems, focusRequestersByMediaId, onNavigateUp, index) {
                    // Rebuilt only when one of the listed keys changes; the job holders and
                    // fastScrolling are not keys, and the handler reads their current values each
                    // time a key arrives.
                    GridKeyHandler(
                        fastScrolling = fastScrolling,
                        coroutineScope = coroutineScope,
                        gridState = gridState,
                        onNavigateLeftFromFirstColumn = onNavigateLeftFromFirstColumn,
                        index = index,
                        items = navigationItems,
                        onNavigateUp = onNavigateUp,
                        fastScrollingResetJob = fastScrollingResetJob,
                        focusRequestersByMediaId = focusRequestersByMediaId,
                        pendingStepJob = pendingStepJob,
                        pendingFocusJob = pendingFocusJob,
                    )
                },
            )

        // Shadows the constructor callback with a wrapper bound to this item; remembering it by
        // callback and item keeps one instance across recompositions until either changes.
        val onToggleWatched: () -> Unit = remember(onToggleWatched, item) {
            WatchedToggleAction(onToggleWatched, item)
        }
        val onToggleFavorite: () -> Unit = remember(onToggleFavorite, item) {
            FavoriteToggleAction(onToggleFavorite, item)
        }

        // Focus is not requested by the card itself, because moves come from the key handlers
        // through the requester map.
        VodItemCard(
            item = item,
            onOpen = onItemSelected,
            onFocus = onItemFocused,
            autoRequestFocus = false,
            status = status,
            onToggleWatched = onToggleWatched,
            isFavorite = isFavorite,
            onToggleFavorite = onToggleFavorite,
            iconPainters = iconPainters,
            fastScrolling = fastScrolling,
            modifier = itemModifier,
        )
    }
}
