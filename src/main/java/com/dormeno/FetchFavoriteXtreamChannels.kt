/*
 * Finds favourite media ids that are in neither the movie list nor the fetched-channel cache and
 * parse as Xtream stream URLs, then hands them to fetchMissingVodChannels. The cache state is
 * passed along so that call can fill it. Nothing runs outside Xtream mode or when no favourite
 * passes the filter.
 */
package com.dormeno

import androidx.compose.runtime.MutableState

import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.parseXtreamStreamUrl
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.VodItem

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

class FetchFavoriteXtreamChannels(
    private val activationFlowController: ActivationFlowController,
    private val effectiveMovieItems: List<VodItem>,
    private val favoriteMediaIds: MutableState<Set<String>>,
    private val fetchedVodChannelsByUrl: MutableState<Map<String, Channel>>,
    private val xtreamInfoApi: HttpXtreamInfoApi,
) {
    suspend fun fetch() {
        if (!activationFlowController.isXtreamMode) return
        // Collecting the movie ids into a set makes each membership check in the filter below a
        // hash lookup instead of a list scan.
        val vodUrls = effectiveMovieItems.mapTo(mutableSetOf()) { it.mediaId }
        // Favourites missing from the movie list and the fetched cache that are Xtream stream URLs
        val toFetch = favoriteMediaIds.value.filter { url ->
            url !in vodUrls && url !in fetchedVodChannelsByUrl.value && parseXtreamStreamUrl(url) != null
        }
        // For favourites a, b and c, where a is a movie mediaId and b is already a cache key, only
        // c remains, and only if it parses as a stream URL.
        if (toFetch.isEmpty()) return
        // Each call creates its own two-permit semaphore, so overlapping fetch calls do not share
        // this limit.
        val sem = Semaphore(2)
        // coroutineScope suspends until every child started inside it completes; a failing child
        // cancels the others and the exception is rethrown here.
        coroutineScope {
            fetchMissingVodChannels(
                semaphore = sem,
                missingUrls = toFetch,
                api = xtreamInfoApi,
                fetchedVodChannelsByUrl = fetchedVodChannelsByUrl,
            )
        }
    }
}
