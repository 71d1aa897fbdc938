/*
 * Pairs a title with a list of channels as one data value.
 */
package com.dormeno.player

import com.dormeno.parser.Channel

data class HomeRow(
    val title: String,
    val channels: List<Channel>
)
