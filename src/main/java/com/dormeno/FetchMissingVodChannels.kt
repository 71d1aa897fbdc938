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
    // Each URL gets its own child coroutine. The semaphore, not this loop, limits concurrency. An
    // empty list launches nothing.
    missingUrls.forEach { url ->
        launch { fetchVodChannel(semaphore, api, url, fetchedVodChannelsByUrl) }
    }
}
