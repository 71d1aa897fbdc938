/*
 * In Xtream mode, fetches recent items that are not in the given channel map, with a limit on
 * concurrent lookups, and waits for all the fetches to finish.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.parseXtreamStreamUrl
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.PlaybackProgressEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun loadRecentVodChannels(
    appController: ActivationFlowController,
    recentProgress: MutableState<List<PlaybackProgressEntity>>,
    recentChannelsByUrl: Map<String, Channel>,
    api: HttpXtreamInfoApi,
    fetchedVodChannelsByUrl: MutableState<Map<String, Channel>>
) {
    if (!appController.isXtreamMode) return

    // Example: if 25 of these URLs are unknown and parse as Xtream stream URLs, only the first 20
    // are fetched.
    val recentUrls = recentProgress.value.map { it.mediaId }
    // At most 20 unresolved Xtream URLs are fetched, two at a time.
    val missingUrls = recentUrls.filter { url ->
        url !in recentChannelsByUrl && parseXtreamStreamUrl(url) != null
    }.take(20)

    if (missingUrls.isEmpty()) return

    val semaphore = Semaphore(2)
    // Suspends until every launched fetch ends; lookup errors are caught inside each child, so one
    // failure does not cancel the others.
    coroutineScope {
        fetchMissingVodChannels(missingUrls, semaphore, api, fetchedVodChannelsByUrl)
    }
}
