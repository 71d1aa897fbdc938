/*
 * Wraps ensureChannelCategoryLoadedAwait as a suspend function of a category name, so callers pass
 * only the category. It forwards the same eight values that CategoryChannelSearch passes in its
 * loadCategory lambda. When both are built from the same instances, they share the loaded and
 * unavailable lists, the mutex and the per-category job map.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex

class ChannelCategoryLoader(
    private val loadedCategories: SnapshotStateList<String>,
    private val channelCategoryLoadMutex: Mutex,
    private val channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val coroutineScope: CoroutineScope,
    private val activationFlowController: ActivationFlowController,
    private val unavailableCategories: SnapshotStateList<String>,
    private val categoryChannels: MutableState<List<Channel>>,
    private val bootstrapCategories: MutableState<List<String>>
) : suspend (String) -> Unit {
    /**
     * Suspends until the helper returns for this category, which the declared function type fixes
     * to Unit.
     */
    override suspend fun invoke(category: String) =
        ensureChannelCategoryLoadedAwait(
            loadedCategories = loadedCategories,
            channelCategoryLoadMutex = channelCategoryLoadMutex,
            channelCategoryLoadJobs = channelCategoryLoadJobs,
            coroutineScope = coroutineScope,
            activationFlowController = activationFlowController,
            unavailableCategories = unavailableCategories,
            categoryChannels = categoryChannels,
            bootstrapCategories = bootstrapCategories,
            category = category
        )
}
