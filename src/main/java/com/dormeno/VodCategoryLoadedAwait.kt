/*
 * Wraps ensureVodCategoryLoadedAwait in the suspend (String) -> Unit shape used for
 * VodCatalogScreen's category loader. It keeps the shared loaded set, mutex, job map, scope and
 * state holders, and on each call forwards them together with the requested category.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex

/**
 * Holds references only; all bookkeeping is done by the function it forwards to.
 */
internal class VodCategoryLoadedAwait(
    private val loadedVodCategories: MutableSet<String>,
    private val vodCategoryLoadMutex: Mutex,
    private val vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val coroutineScope: CoroutineScope,
    private val activationFlowController: ActivationFlowController,
    private val xtreamSeriesShowsState: MutableState<List<SeriesShow>>,
    private val vodCategoryItemsState: MutableState<List<VodItem>>,
    private val vodMovieCategoriesState: MutableState<List<String>>,
    private val vodSeriesCategoriesState: MutableState<List<String>>,
) : suspend (String) -> Unit {
    /**
     * Suspends until ensureVodCategoryLoadedAwait returns; any exception from that call propagates
     * to the caller unchanged.
     */
    override suspend fun invoke(category: String) {
        ensureVodCategoryLoadedAwait(
            loadedVodCategories,
            vodCategoryLoadMutex,
            vodCategoryLoadJobs,
            coroutineScope,
            activationFlowController,
            xtreamSeriesShowsState,
            vodCategoryItemsState,
            vodMovieCategoriesState,
            vodSeriesCategoriesState,
            category,
        )
    }
}
