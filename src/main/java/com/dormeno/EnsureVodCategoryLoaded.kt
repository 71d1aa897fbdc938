/*
 * Lets a caller load one VOD category by folder id alone, by binding the shared loading state once
 * and passing it to ensureVodCategoryLoadedAwait on each call. The loaded-category set, the mutex,
 * the map of Deferred jobs and the Compose state lists are held by reference, not copied.
 * Instances built from the same objects therefore see every change made through any of them.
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
 * Every field is a mutable collection or state object owned by the caller, so each call works on
 * live shared data rather than a snapshot.
 */
class EnsureVodCategoryLoaded(
    private val loadedVodCategories: MutableSet<String>,
    private val vodCategoryLoadMutex: Mutex,
    private val vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val coroutineScope: CoroutineScope,
    private val activationFlowController: ActivationFlowController,
    private val xtreamSeriesShows: MutableState<List<SeriesShow>>,
    private val vodCategoryItems: MutableState<List<VodItem>>,
    private val vodMovieCategories: MutableState<List<String>>,
    private val vodSeriesCategories: MutableState<List<String>>,
) {
    /**
     * As an operator, invoke lets an instance be called like a function with a folder id; it
     * suspends the caller until the delegated call returns or throws.
     */
    suspend operator fun invoke(folderId: String) {
        ensureVodCategoryLoadedAwait(
            loadedVodCategories = loadedVodCategories,
            vodCategoryLoadMutex = vodCategoryLoadMutex,
            vodCategoryLoadJobs = vodCategoryLoadJobs,
            coroutineScope = coroutineScope,
            activationFlowController = activationFlowController,
            xtreamSeriesShows = xtreamSeriesShows,
            vodCategoryItems = vodCategoryItems,
            vodMovieCategories = vodMovieCategories,
            vodSeriesCategories = vodSeriesCategories,
            folderId = folderId
        )
    }
}
