/*
 * Draws one entry of a lazy list of related video items as a card with a fixed width of 90 dp. It
 * looks up the item's playback status and favorite state by media id. It also wires the card's
 * open, watched and favorite actions to that item.
 */
package com.dormeno.player

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws the related card for the item at index; the item scope is unused.
 */
internal class RelatedItemContent(
    private val items: List<VodItem>,
    private val onRelatedItemSelected: (VodItem) -> Unit,
    private val relatedStatusByMediaId: Map<String, PlaybackProgressEntity>,
    private val onToggleWatchedRelated: (VodItem) -> Unit,
    private val relatedFavoriteMediaIds: Set<String>,
    private val onToggleFavoriteRelated: (VodItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val relatedItem = items[index]
        // Remembered per callback and item, so the card keeps the same action objects across
        // recompositions until either input changes.
        val onRelatedClick = remember(onRelatedItemSelected, relatedItem) {
            RelatedItemSelectedCallback(onRelatedItemSelected, relatedItem)
        }
        // Null when the map has no progress entry for this media id.
        val status = relatedStatusByMediaId[relatedItem.mediaId]
        val onToggleWatched = remember(onToggleWatchedRelated, relatedItem) {
            RelatedWatchedToggle(onToggleWatchedRelated, relatedItem)
        }
        // Items that share a media id also share their favorite state.
        val isFavorite = relatedItem.mediaId in relatedFavoriteMediaIds
        val onToggleFavorite = remember(onToggleFavoriteRelated, relatedItem) {
            RelatedFavoriteToggle(onToggleFavoriteRelated, relatedItem)
        }

        VodItemCard(
            item = relatedItem,
            onOpen = onRelatedClick,
            status = status,
            onToggleWatched = onToggleWatched,
            isFavorite = isFavorite,
            onToggleFavorite = onToggleFavorite,
            modifier = Modifier.width(90.dp)
        )
    }
}
