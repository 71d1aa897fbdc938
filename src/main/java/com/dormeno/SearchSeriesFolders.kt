/*
 * Wraps searchVodAllFolders in an object of the suspend function type (String) -> List<VodItem>,
 * so the caller supplies only the query text. The constructor holds the shared category states,
 * the loaded set, the mutex and the job map, and every invoke reuses those same objects. Anything
 * searchVodAllFolders changes in them persists across calls. Unlike LoadAllSeriesItems, it takes
 * no scan-done flag.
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
 * Searches all VOD folders for series matching the given query.
 */
internal class SearchSeriesFolders(
    private val activationFlowController: ActivationFlowController,
    private val vodMovieCategories: MutableState<List<String>>,
    private val loadedVodCategories: MutableSet<String>,
    private val vodCategoryLoadMutex: Mutex,
    private val vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val coroutineScope: CoroutineScope,
    private val xtreamSeriesShows: MutableState<List<SeriesShow>>,
    private val vodCategoryItems: MutableState<List<VodItem>>,
    private val vodSeriesCategories: MutableState<List<String>>,
) : suspend (String) -> List<VodItem> {
    /**
     * The query is passed unchanged just before VodType.SERIES. The parameters are positional, and
     * the two category lists share one type, so keep their order aligned with searchVodAllFolders.
     */
    override suspend fun invoke(query: String): List<VodItem> =
        searchVodAllFolders(
                activationFlowController,
                vodMovieCategories,
                loadedVodCategories,
                vodCategoryLoadMutex,
                vodCategoryLoadJobs,
                coroutineScope,
                xtreamSeriesShows,
                vodCategoryItems,
                vodSeriesCategories,
                query,
                VodType.SERIES,
            )
}
