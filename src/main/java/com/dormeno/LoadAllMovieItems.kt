/*
 * Gives callers one suspend call that returns movie VOD items, by forwarding shared
 * category-loading state to loadAllVodItems with the type fixed to MOVIE. The scan-done flag, the
 * loaded-category set, the mutex and the in-flight job map are the caller's own objects. Whatever
 * loadAllVodItems records in them is therefore visible to every other holder of the same objects.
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
 * The fields match SearchMovieFolders' apart from vodGenericScanDone, and the series state is
 * passed along even though the type is fixed to movies.
 */
class LoadAllMovieItems(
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
) {
    /**
     * Returns the list from loadAllVodItems unchanged, with no filtering or caching here, so two
     * calls to load delegate twice.
     */
    suspend fun load(): List<VodItem> {
        return loadAllVodItems(
            vodGenericScanDone = vodGenericScanDone,
            activationFlowController = activationFlowController,
            vodMovieCategories = vodMovieCategories,
            loadedVodCategories = loadedVodCategories,
            vodCategoryLoadMutex = vodCategoryLoadMutex,
            vodCategoryLoadJobs = vodCategoryLoadJobs,
            coroutineScope = coroutineScope,
            xtreamSeriesShows = xtreamSeriesShows,
            vodCategoryItems = vodCategoryItems,
            vodSeriesCategories = vodSeriesCategories,
            vodType = VodType.MOVIE
        )
    }
}
