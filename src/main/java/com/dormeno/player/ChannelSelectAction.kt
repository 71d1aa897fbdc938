/*
 * Binds one channel to a selection callback as a no-argument action that passes that channel when
 * invoked.
 */
package com.dormeno.player

import com.dormeno.parser.Channel

private class ChannelSelectAction(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
