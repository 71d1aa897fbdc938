/*
 * A suspending wrapper that passes the list state, target index and step delta unchanged to
 * bringChannelIntoView.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState

/** Scroll one visible row target into view. */
internal suspend fun scrollTargetChannelIntoView(
    channelListState: LazyListState,
    targetIndex: Int,
    delta: Int
) {
    bringChannelIntoView(
        channelListState = channelListState,
        targetIndex = targetIndex,
        delta = delta
    )
}
