/*
 * Sets the previewed channel when run, routing locked channels through a category gate first.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState
import com.dormeno.parser.Channel

internal class PreviewChannelAction(
    private val isContentLocked: (Channel) -> Boolean,
    private val channel: Channel,
    private val onCategorySelectedGate: (String, () -> Unit) -> Unit,
    private val previewChannelState: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        if (isContentLocked(channel)) {
            // For a locked channel the preview is not set here; the gate receives the channel's
            // category and a callback that sets it.
            onCategorySelectedGate(channel.categoryOrDefault(), SetPreviewChannelAfterGate(channel, previewChannelState))
        } else {
            previewChannelState.value = channel
        }
    }
}
