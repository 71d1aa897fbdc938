package com.dormeno.player

import androidx.compose.runtime.snapshotFlow

import com.dormeno.parser.Channel

import kotlinx.coroutines.flow.first

// Suspends until the selected channel is part of the tab's channel list.
internal suspend fun channelSelectedCheck(channelsInTab: List<Channel>, selectedChannelUrl: String?): Boolean {
    // first() stops collecting at the first true; snapshotFlow re-runs the check only when
    // snapshot state it reads changes.
    return FilteredFlow(
        snapshotFlow { channelsInTab.any { channel -> channel.url == selectedChannelUrl } }
    ).first()
}
