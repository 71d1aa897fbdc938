/*
 * Loads every non-adult category in parallel and suspends until all of them finish. Each load runs
 * as a child of the receiving scope and holds a permit from the shared throttle. The actual
 * loading and the shared lists, mutex and job map are handed to ensureChannelCategoryLoadedAwait.
 * A failure in one category is logged and recorded as unavailable without stopping the others,
 * while cancellation still propagates.
 */
package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.isAdultCategory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private suspend fun CoroutineScope.loadCategoriesConcurrently(
    categories: List<String>,
    throttle: Semaphore,
    unavailableCategories: SnapshotStateList<String>,
    loadedCategories: SnapshotStateList<String>,
    channelCategoryLoadMutex: Mutex,
    channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    scope: CoroutineScope,
    activationFlowController: ActivationFlowController,
    categoryChannels: MutableState<List<Channel>>,
    bootstrapCategories: MutableState<List<String>>
) {
    // Adult categories are dropped before any coroutine starts, so they never take a permit and
    // are never marked unavailable.
    categories
        .filterNot(::isAdultCategory)
        .map { category ->
            async {
                try {
                    // The permit is held for the whole load, so no more categories load at once
                    // than the semaphore has permits.
                    throttle.withPermit {
                        ensureChannelCategoryLoadedAwait(
                            loadedCategories,
                            channelCategoryLoadMutex,
                            channelCategoryLoadJobs,
                            scope,
                            activationFlowController,
                            unavailableCategories,
                            categoryChannels,
                            bootstrapCategories,
                            category
                        )
                    }
                } catch (e: CancellationException) {
                    // CancellationException is itself an Exception, so without this rethrow a
                    // cancelled load would be logged and reported as an unavailable category.
                    throw e
                } catch (e: Exception) {
                    Log.w("PlayerAppNavHost", "Falha ao carregar categoria de canais $category", e)
                    // This check stops a category from being added twice, for example when it
                    // appears twice in the input and both loads fail.
                    if (category !in unavailableCategories) {
                        unavailableCategories.add(category)
                    }
                }
            }
        }
        .awaitAll()
}
