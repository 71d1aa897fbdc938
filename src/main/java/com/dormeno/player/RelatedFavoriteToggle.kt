/*
 * Binds one related item to a favorite-toggle callback as a no-argument action.
 */
package com.dormeno.player

internal class RelatedFavoriteToggle(
    private val onToggleFavoriteRelated: (VodItem) -> Unit,
    private val relatedItem: VodItem
) : () -> Unit {
    override fun invoke() { onToggleFavoriteRelated(relatedItem) }
}
