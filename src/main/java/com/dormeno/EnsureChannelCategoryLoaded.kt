package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loads the channels of [category] once and appends them to [categoryChannels], then records the
 * category in [loadedCategories]. One load per category runs at a time: every caller sharing
 * [channelCategoryLoadMutex] and [channelCategoryLoadJobs] awaits the same job, which runs in
 * [coroutineScope] so a caller that goes away does not cancel it for the others. A failed load is
 * rethrown to every waiter and leaves the category unloaded, so a later call tries again. A load
 * that finishes after the bootstrap categories were replaced (another playlist) is dropped.
 */
internal suspend fun ensureChannelCategoryLoadedAwait(
    loadedCategories: SnapshotStateList<String>,
    channelCategoryLoadMutex: Mutex,
    channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    coroutineScope: CoroutineScope,
    activationFlowController: ActivationFlowController,
    unavailableCategories: SnapshotStateList<String>,
    categoryChannels: MutableState<List<Channel>>,
    bootstrapCategories: MutableState<List<String>>,
    category: String,
) {
    val job = channelCategoryLoadMutex.withLock {
        if (category in loadedCategories) return
        channelCategoryLoadJobs.getOrPut(category) {
            val bootstrap = bootstrapCategories.value
            val loading = CompletableDeferred<Unit>()
            coroutineScope.launch {
                try {
                    val channels = activationFlowController.loadChannelsOfCategory(category)
                    if (bootstrapCategories.value === bootstrap && category !in loadedCategories) {
                        categoryChannels.value = categoryChannels.value + channels
                        loadedCategories.add(category)
                        unavailableCategories.remove(category)
                    }
                    loading.complete(Unit)
                } catch (e: Throwable) {
                    loading.completeExceptionally(e)
                } finally {
                    channelCategoryLoadMutex.withLock { channelCategoryLoadJobs.remove(category) }
                }
            }
            loading
        }
    }
    job.await()
}
