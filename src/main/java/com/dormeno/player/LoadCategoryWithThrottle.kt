package com.dormeno.player

import android.util.Log
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun loadCategoryWithThrottle(
    onLoadCategory: suspend (String) -> Unit,
    throttle: Semaphore,
    category: String,
) {
    /*
     * Runs a single category's load while holding one [throttle] permit. Failures are logged
     * and swallowed so one broken category can't stop the other categories from loading.
     */
    runCatching {
        // withPermit releases the permit even if the load throws, so a failing category never
        // leaves the other loads waiting on it.
        throttle.withPermit {
            onLoadCategory(category)
        }
    }.onFailure { error ->
        Log.w("ChannelListScreen", "Falha ao carregar categoria \"$category\" pra \"Todos\", ignorando", error)
    }
}
