/*
 * Binds one related item to a watched-toggle callback as a no-argument action.
 */
package com.dormeno.player

internal class RelatedWatchedToggle(
    private val onToggleWatchedRelated: (VodItem) -> Unit,
    private val relatedItem: VodItem
) : () -> Unit {
    override fun invoke() { onToggleWatchedRelated(relatedItem) }
}
