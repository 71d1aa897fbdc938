package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

/** Move focus to an adjacent channel row by index step. */
internal suspend fun focusAdjacentChannelRow(
    targetIndex: Int,
    delta: Int,
    focusRequesters: Map<Int, FocusRequester>,
    channelListState: LazyListState
) {
    // targetIndex and delta are both Int, so named arguments stop a silent swap between them.
    focusChannelRowByStep(
        focusRequesters = focusRequesters,
        channelListState = channelListState,
        targetIndex = targetIndex,
        delta = delta
    )
}
