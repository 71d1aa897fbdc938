/*
 * Binds one item to a watched-toggle callback as a no-argument action.
 */
package com.dormeno.player

internal class WatchedToggleAction(
    private val onToggleWatched: (VodItem) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() = onToggleWatched(item)
}
