package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import com.dormeno.player.classifyVodItems
import com.dormeno.player.matchesSearch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loads one VOD category once and suspends until it is loaded. A series category fills
 * [xtreamSeriesShows] with its shows (seasons come later, per show); any other category fills
 * [vodCategoryItems] with its classified movies and episodes. Callers asking for the same category
 * share the one job stored under its name; a failed load is dropped from the map, so a later call
 * tries again.
 */
internal suspend fun ensureVodCategoryLoadedAwait(
    loadedVodCategories: MutableSet<String>,
    vodCategoryLoadMutex: Mutex,
    vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    coroutineScope: CoroutineScope,
    activationFlowController: ActivationFlowController,
    xtreamSeriesShows: MutableState<List<SeriesShow>>,
    vodCategoryItems: MutableState<List<VodItem>>,
    vodMovieCategories: MutableState<List<String>>,
    vodSeriesCategories: MutableState<List<String>>,
    folderId: String,
) {
    if (folderId in loadedVodCategories) return
    val job = vodCategoryLoadMutex.withLock {
        vodCategoryLoadJobs.getOrPut(folderId) {
            coroutineScope.async<Unit> {
                try {
                    if (folderId in vodSeriesCategories.value) {
                        val shows = activationFlowController.loadSeriesShowsOfCategory(folderId)
                        // Shows already listed keep their entry, which may hold loaded seasons.
                        xtreamSeriesShows.value = (xtreamSeriesShows.value + shows).distinctBy { it.key }
                    } else {
                        val items = classifyVodItems(activationFlowController.loadChannelsOfCategory(folderId))
                        vodCategoryItems.value = (vodCategoryItems.value + items).distinctBy { it.mediaId }
                    }
                    loadedVodCategories += folderId
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("PlayerAppNavHost", "Falha ao carregar categoria de VOD $folderId", e)
                    vodCategoryLoadMutex.withLock { vodCategoryLoadJobs.remove(folderId) }
                }
            }
        }
    }
    job.await()
}

/**
 * Loads every category of [vodType], then (once) scans the generic categories, those neither movie
 * nor series, for hidden VOD, and returns all items of [vodType] known afterwards.
 */
internal suspend fun loadAllVodItems(
    vodGenericScanDone: MutableState<Boolean>,
    activationFlowController: ActivationFlowController,
    vodMovieCategories: MutableState<List<String>>,
    loadedVodCategories: MutableSet<String>,
    vodCategoryLoadMutex: Mutex,
    vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    coroutineScope: CoroutineScope,
    xtreamSeriesShows: MutableState<List<SeriesShow>>,
    vodCategoryItems: MutableState<List<VodItem>>,
    vodSeriesCategories: MutableState<List<String>>,
    vodType: VodType,
): List<VodItem> {
    val categories = if (vodType == VodType.MOVIE) vodMovieCategories.value else vodSeriesCategories.value
    for (category in categories) {
        ensureVodCategoryLoadedAwait(
            loadedVodCategories, vodCategoryLoadMutex, vodCategoryLoadJobs, coroutineScope, activationFlowController,
            xtreamSeriesShows, vodCategoryItems, vodMovieCategories, vodSeriesCategories, category,
        )
    }
    if (!vodGenericScanDone.value) {
        val typed = (vodMovieCategories.value + vodSeriesCategories.value).toSet()
        val generic = activationFlowController.loadCachedCategories().orEmpty().filterNot { it in typed }
        VodCategoryScanner(
            VodCategoryClassification(vodMovieCategories.value, vodSeriesCategories.value, generic),
            loadedVodCategories, activationFlowController, vodCategoryItems,
            vodMovieCategories, vodSeriesCategories, vodGenericScanDone,
        ).invoke()
    }
    return vodItemsOfType(vodType, vodCategoryItems, xtreamSeriesShows)
}

/**
 * Loads every category of [vodType] and returns its items whose title matches [query]
 * ([matchesSearch]), so a search covers folders not opened yet.
 */
internal suspend fun searchVodAllFolders(
    activationFlowController: ActivationFlowController,
    vodMovieCategories: MutableState<List<String>>,
    loadedVodCategories: MutableSet<String>,
    vodCategoryLoadMutex: Mutex,
    vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    coroutineScope: CoroutineScope,
    xtreamSeriesShows: MutableState<List<SeriesShow>>,
    vodCategoryItems: MutableState<List<VodItem>>,
    vodSeriesCategories: MutableState<List<String>>,
    query: String,
    vodType: VodType,
): List<VodItem> {
    val categories = if (vodType == VodType.MOVIE) vodMovieCategories.value else vodSeriesCategories.value
    for (category in categories) {
        ensureVodCategoryLoadedAwait(
            loadedVodCategories, vodCategoryLoadMutex, vodCategoryLoadJobs, coroutineScope, activationFlowController,
            xtreamSeriesShows, vodCategoryItems, vodMovieCategories, vodSeriesCategories, category,
        )
    }
    return vodItemsOfType(vodType, vodCategoryItems, xtreamSeriesShows).filter { matchesSearch(it.title, query) }
}

// Movies are the classified items; series are the shows (Xtream stubs and grouped episodes) as items
// keyed by show key, as the series catalog lists them.
private fun vodItemsOfType(
    vodType: VodType,
    vodCategoryItems: MutableState<List<VodItem>>,
    xtreamSeriesShows: MutableState<List<SeriesShow>>,
): List<VodItem> =
    if (vodType == VodType.MOVIE) {
        vodCategoryItems.value.filter { it.type == VodType.MOVIE }
    } else {
        (xtreamSeriesShows.value + seriesShows(vodCategoryItems)).map { show ->
            VodItem(
                mediaId = show.key, title = show.title, url = "", type = VodType.SERIES, category = show.category,
                logoUrl = show.logoUrl, addedAt = show.addedAt, synopsis = show.synopsis,
                durationMinutes = show.durationMinutes,
            )
        }
    }
