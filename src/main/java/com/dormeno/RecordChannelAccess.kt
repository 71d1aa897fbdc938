package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.parser.Channel
import com.dormeno.player.PlaybackProgressRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Remembers an opened channel: as the last watched channel and main section, as the selected
 * channel, and as a "channel" progress row, which the Continue screen lists.
 */
internal fun recordChannelAccess(
    lastWatchedUrlStore: LastWatchedUrlStore,
    lastMainDestinationStore: LastMainDestinationStore,
    scope: CoroutineScope,
    selectedChannelUrl: MutableState<String?>,
    progressRepository: PlaybackProgressRepository,
    channel: Channel,
) {
    selectedChannelUrl.value = channel.url
    lastWatchedUrlStore.writeUrl("channel", channel.url)
    channel.group?.let { lastWatchedUrlStore.writeCategory("channel", it) }
    lastMainDestinationStore.writeLastMainDestination("channels")
    scope.launch {
        progressRepository.saveProgress(
            mediaId = channel.url,
            positionMs = 0L,
            type = "channel",
            title = channel.name,
            logoUrl = channel.logoUrl,
            category = channel.group.orEmpty(),
        )
    }
}
