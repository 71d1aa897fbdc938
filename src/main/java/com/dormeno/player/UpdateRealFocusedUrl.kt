/*
 * Tracks the URL of the channel row that currently has focus, using focus-change events.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState
import com.dormeno.parser.Channel

internal class UpdateRealFocusedUrl(
    private val channel: Channel,
    private val realFocusedUrlState: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(isFocused: Boolean) {
        if (isFocused) {
            realFocusedUrlState.value = channel.url
        } else if (realFocusedUrlState.value == channel.url) {
            realFocusedUrlState.value = null
        }
    }
}
