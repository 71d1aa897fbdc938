/*
 * Wraps one call to loadAllVodItems in an object of the suspend function type () -> List<VodItem>,
 * so a caller can hold it and invoke it like a lambda with no arguments. The constructor captures
 * the shared Compose states, the loaded-category set, the mutex and the map of pending Deferred
 * jobs. Each invoke hands those same objects to loadAllVodItems, so whatever it changes in them is
 * seen by every other holder.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex

/**
 * Loads all series VOD items, tracking completion of the generic scan in
 * [vodGenericScanDone].
 */
internal class LoadAllSeriesItems(
    private val vodGenericScanDone: MutableState<Boolean>,
    private val activationFlowController: ActivationFlowController,
    private val vodMovieCategories: MutableState<List<String>>,
    private val loadedVodCategories: MutableSet<String>,
    private val vodCategoryLoadMutex: Mutex,
    private val vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val coroutineScope: CoroutineScope,
    private val xtreamSeriesShows: MutableState<List<SeriesShow>>,
    private val vodCategoryItems: MutableState<List<VodItem>>,
    private val vodSeriesCategories: MutableState<List<String>>,
) : suspend () -> List<VodItem> {
    /**
     * Arguments keep the constructor's order, with VodType.SERIES added last. Because they are
     * positional and vodMovieCategories and vodSeriesCategories are both
     * MutableState<List<String>>, swapping those two would still compile.
     */
    override suspend fun invoke(): List<VodItem> =
        loadAllVodItems(
                vodGenericScanDone,
                activationFlowController,
                vodMovieCategories,
                loadedVodCategories,
                vodCategoryLoadMutex,
                vodCategoryLoadJobs,
                coroutineScope,
                xtreamSeriesShows,
                vodCategoryItems,
                vodSeriesCategories,
                VodType.SERIES,
            )
}
