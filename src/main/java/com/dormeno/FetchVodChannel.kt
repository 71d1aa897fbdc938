/*
 * Looks up one VOD channel while holding a semaphore permit and, on success, adds it to the shared
 * state map keyed by its URL.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.parser.Channel
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun fetchVodChannel(
    semaphore: Semaphore,
    api: HttpXtreamInfoApi,
    url: String,
    fetchedVodChannelsByUrl: MutableState<Map<String, Channel>>
) {
    semaphore.withPermit {
        // A failed lookup is skipped; the other lookups go on.
        val channel = try {
            api.getVodChannel(url)
        } catch (failure: Exception) {
            null
        }
        if (channel != null) {
            // The map is replaced rather than mutated, so Compose observers see a new value.
            fetchedVodChannelsByUrl.value = fetchedVodChannelsByUrl.value + (url to channel)
        }
    }
}
