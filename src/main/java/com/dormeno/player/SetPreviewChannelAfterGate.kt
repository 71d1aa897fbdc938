/*
 * Callback handed to the category gate; invoking it writes its channel into the shared preview
 * state.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState
import com.dormeno.parser.Channel

internal class SetPreviewChannelAfterGate(
    private val channel: Channel,
    private val previewChannelState: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        previewChannelState.value = channel
    }
}
