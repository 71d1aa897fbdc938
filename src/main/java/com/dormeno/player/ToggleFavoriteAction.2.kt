package com.dormeno.player

import com.dormeno.parser.Channel

/**
 * Binds one channel so a row can pass a no-argument favorite callback.
 */
internal class ToggleFavoriteAction(
    private val onToggleFavorite: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(channel)
    }
}
