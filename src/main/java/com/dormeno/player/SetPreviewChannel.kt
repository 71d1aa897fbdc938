/*
 * Callback that, when invoked, writes its channel into the shared preview state, replacing any
 * previous value.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState
import com.dormeno.parser.Channel

internal class SetPreviewChannel(
    private val channel: Channel,
    private val previewChannelState: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        previewChannelState.value = channel
    }
}
