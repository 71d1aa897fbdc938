/*
 * Resolves VOD channels for unknown URLs by launching one child coroutine per URL in the caller's
 * scope. Each child holds a shared semaphore permit during its Xtream API lookup and merges a
 * found channel into the Compose state map under its URL. The private class repeats this launch,
 * throttle and merge loop with the lookup written inline.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.parser.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal fun CoroutineScope.fetchMissingVodChannels(
    missingUrls: List<String>,
    semaphore: Semaphore,
    api: HttpXtreamInfoApi,
    fetchedVodChannelsByUrl: MutableState<Map<String, Channel>>
) {
    missingUrls.forEach { url ->
        launch { fetchVodChannel(semaphore, api, url, fetchedVodChannelsByUrl) }
    }
}

private class FetchMissingVodChannels(
    private val missingUrls: List<String>,
    private val throttle: Semaphore,
    private val xtreamInfoApi: HttpXtreamInfoApi,
    private val fetchedVodChannelsByUrl: MutableState<Map<String, Channel>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        for (url in missingUrls) {
            scope.launch {
                // Acquired before the try, so the finally releases only a permit this coroutine
                // really holds.
                throttle.acquire()
                try {
                    // A failed lookup just leaves the channel unfetched
                    val channel = try {
                        xtreamInfoApi.getVodChannel(url)
                    } catch (e: Exception) {
                        null
                    }
                    if (channel != null) {
                        fetchedVodChannelsByUrl.value = fetchedVodChannelsByUrl.value + (url to channel)
                    }
                } finally {
                    throttle.release()
                }
            }
        }
    }
}
