/*
 * Selects a channel when run, or sends a locked channel through the category gate instead.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState
import com.dormeno.parser.Channel

internal class SelectChannelAction(
    private val isContentLocked: (Channel) -> Boolean,
    private val channel: Channel,
    private val onCategorySelectedGate: (String, () -> Unit) -> Unit,
    private val onChannelSelected: (Channel) -> Unit,
    private val previewChannelState: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        if (isContentLocked(channel)) {
            // After the gate, the callback only sets the preview; onChannelSelected is not called
            // for a locked channel.
            onCategorySelectedGate(channel.categoryOrDefault(), SetPreviewChannel(channel, previewChannelState))
        } else {
            onChannelSelected(channel)
        }
    }
}
