/*
 * Runs a movie search across VOD folders by forwarding the query and the shared category-loading
 * state to searchVodAllFolders, with the type fixed to MOVIE. Because the class implements the
 * suspend function type, an instance can be passed anywhere a suspend (String) -> List<VodItem> is
 * expected and called directly with a query.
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
 * Takes the same shared state as LoadAllMovieItems except the scan-done flag, so both can be built
 * from one set of objects and work on the same loaded and in-flight categories.
 */
class SearchMovieFolders(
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
     * The override is needed because invoke is the function type's single abstract member; the
     * query is passed on as given, with no trimming or empty check here.
     */
    override suspend fun invoke(query: String): List<VodItem> {
        return searchVodAllFolders(
            activationFlowController = activationFlowController,
            vodMovieCategories = vodMovieCategories,
            loadedVodCategories = loadedVodCategories,
            vodCategoryLoadMutex = vodCategoryLoadMutex,
            vodCategoryLoadJobs = vodCategoryLoadJobs,
            coroutineScope = coroutineScope,
            xtreamSeriesShows = xtreamSeriesShows,
            vodCategoryItems = vodCategoryItems,
            vodSeriesCategories = vodSeriesCategories,
            query = query,
            vodType = VodType.MOVIE
        )
    }
}
