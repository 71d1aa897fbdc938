/*
 * Fans each pending category name out to its own async child in the receiver scope, all sharing
 * one mutex, job map and state holders, and returns the list of Unit results once every child is
 * done. An empty pending list returns an empty list at once, and if any child throws, awaitAll
 * rethrows that exception.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex

// Loads all pending channel categories concurrently and waits until every one has finished.
internal suspend fun CoroutineScope.loadPendingChannelCategories(
    pending: List<String>,
    loadedCategories: SnapshotStateList<String>,
    channelCategoryLoadMutex: Mutex,
    channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    coroutineScope: CoroutineScope,
    activationFlowController: ActivationFlowController,
    unavailableCategories: SnapshotStateList<String>,
    categoryChannels: MutableState<List<Channel>>,
    bootstrapCategories: MutableState<List<String>>,
) = pending.map { category ->
    async {
        // The async block runs in the receiver scope, while the separate coroutineScope parameter
        // is only passed through to the loader.
        ensureChannelCategoryLoadedAwait(
            loadedCategories = loadedCategories,
            channelCategoryLoadMutex = channelCategoryLoadMutex,
            channelCategoryLoadJobs = channelCategoryLoadJobs,
            coroutineScope = coroutineScope,
            activationFlowController = activationFlowController,
            unavailableCategories = unavailableCategories,
            categoryChannels = categoryChannels,
            bootstrapCategories = bootstrapCategories,
            category = category,
        )
    }
}.awaitAll()
