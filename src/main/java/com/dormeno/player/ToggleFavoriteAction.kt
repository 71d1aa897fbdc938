/*
 * Binds one channel to a favorite-toggle callback; each invocation passes that same channel to it.
 */
package com.dormeno.player

import com.dormeno.parser.Channel

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(channel)
    }
}
