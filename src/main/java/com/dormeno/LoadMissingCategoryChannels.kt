/*
 * Finds the categories that are not yet in loadedCategories and passes only those, with the shared
 * state, to loadPendingChannelCategories. When nothing is missing, it returns without making any
 * call. Otherwise it runs inside a nested coroutineScope, so this function returns only after
 * every child coroutine started there has finished.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex

private suspend fun CoroutineScope.loadMissingCategoryChannels(
    categories: List<String>,
    loadedCategories: SnapshotStateList<String>,
    channelCategoryLoadMutex: Mutex,
    channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    coroutineScope: CoroutineScope,
    activationFlowController: ActivationFlowController,
    unavailableCategories: SnapshotStateList<String>,
    categoryChannels: MutableState<List<Channel>>,
    bootstrapCategories: MutableState<List<String>>
) {
    // Input order and duplicates are kept. For example, categories [A, B, C] with loaded [B] gives
    // missing [A, C].
    val missing = categories.filterNot(loadedCategories::contains)
    if (missing.isNotEmpty()) {
        // Inside this block, the coroutineScope argument below is the function's parameter, not
        // the nested scope.
        coroutineScope {
            loadPendingChannelCategories(
                pending = missing,
                loadedCategories = loadedCategories,
                channelCategoryLoadMutex = channelCategoryLoadMutex,
                channelCategoryLoadJobs = channelCategoryLoadJobs,
                coroutineScope = coroutineScope,
                activationFlowController = activationFlowController,
                unavailableCategories = unavailableCategories,
                categoryChannels = categoryChannels,
                bootstrapCategories = bootstrapCategories
            )
        }
    }
}
