package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController
import com.dormeno.data.LastChannelCategoryStore
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.PlaybackProgressRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Opens a channel from Continue or Favourites in the channels screen ("Canais"): it becomes the
 * selected and last watched channel, and the screen opens on it. Surfing starts from no source
 * category, as from Home. A channel the loaded category list does not hold is handed to the
 * screen as [unresolvedChannel], so it is shown even before its category loads.
 */
internal fun openChannelInCanais(
    lastChannelCategoryStore: LastChannelCategoryStore,
    loadedCategories: SnapshotStateList<String>,
    coroutineScope: CoroutineScope,
    navController: NavHostController,
    lastWatchedUrlStore: LastWatchedUrlStore,
    lastMainDestinationStore: LastMainDestinationStore,
    selectedChannelUrl: MutableState<String?>,
    progressRepository: PlaybackProgressRepository,
    channelSurfSourceCategory: MutableState<String?>,
    activationFlowController: ActivationFlowController,
    categoryChannels: MutableState<List<Channel>>,
    bootstrapCategories: MutableState<List<String>>,
    unresolvedChannel: MutableState<Channel?>,
    channel: Channel,
) {
    channelSurfSourceCategory.value = null
    lastChannelCategoryStore.writeSourceCategory(null)
    recordChannelAccess(lastWatchedUrlStore, lastMainDestinationStore, coroutineScope, selectedChannelUrl, progressRepository, channel)
    unresolvedChannel.value = channel.takeIf { categoryChannels.value.none { it.url == channel.url } }
    navController.navigate("channels") {
        launchSingleTop = true
    }
}
