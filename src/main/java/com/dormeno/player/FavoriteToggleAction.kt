/*
 * Binds one item to a favorite-toggle callback as a no-argument action.
 */
package com.dormeno.player

internal class FavoriteToggleAction(
    private val onToggleFavorite: (VodItem) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() = onToggleFavorite(item)
}
