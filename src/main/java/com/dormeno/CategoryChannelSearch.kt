/*
 * Searches channels for a query and returns the matches. Outside Xtream mode it filters the
 * controller's cached search results down to live channels. In Xtream mode it first tries to load
 * every bootstrap category not yet listed in loadedCategories, and only then filters the
 * categoryChannels state by channel name. Each load goes through ensureChannelCategoryLoadedAwait,
 * which receives the same mutex, job map and state holders this class was built with. Categories
 * that fail are retried for up to three rounds before the search runs.
 */
package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.isLiveChannel
import com.dormeno.player.matchesChannelSearch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * Implements a suspend function type, so an instance can be passed anywhere a suspend (String) ->
 * List<Channel> search is expected.
 */
class CategoryChannelSearch(
    private val activationFlowController: ActivationFlowController,
    private val bootstrapCategories: MutableState<List<String>>,
    private val loadedCategories: SnapshotStateList<String>,
    private val channelCategoryLoadMutex: Mutex,
    private val channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val coroutineScope: CoroutineScope,
    private val unavailableCategories: SnapshotStateList<String>,
    private val categoryChannels: MutableState<List<Channel>>
) : suspend (String) -> List<Channel> {
    override suspend fun invoke(query: String): List<Channel> {
        // Outside Xtream mode the cached channel list is searched directly
        if (!activationFlowController.isXtreamMode) {
            return activationFlowController.searchCachedChannels(query)
                .filter { isLiveChannel(it) }
        }

        // The search waits here until every bootstrap category has been tried. A category still
        // missing after the last round adds nothing to the results.
        loadCategoriesWithRetry(
            categories = bootstrapCategories.value,
            isLoaded = { category -> loadedCategories.contains(category) },
            loadCategory = { category ->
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
        )

        // This path matches on channel name only and does not apply isLiveChannel, unlike the
        // cached path above.
        return categoryChannels.value
            .filter { matchesChannelSearch(it.name, query) }
    }
}

/**
 * Loads, one after another, every category [isLoaded] does not report, and goes over the ones that
 * failed again, up to three rounds with a growing pause. A category that never loads is left out.
 */
private suspend fun loadCategoriesWithRetry(
    categories: List<String>,
    isLoaded: (String) -> Boolean,
    loadCategory: suspend (String) -> Unit,
) {
    // Round 0 runs at once, round 1 waits 1 s and round 2 waits 2 s. Pending is recomputed each
    // round from isLoaded, so only categories that are still missing are tried again.
    repeat(3) { round ->
        val pending = categories.filterNot(isLoaded)
        // Returns as soon as nothing is pending, which also skips any pause when the category list
        // is empty.
        if (pending.isEmpty()) return
        if (round > 0) delay(1_000L * round)
        pending.forEach { category ->
            try {
                loadCategory(category)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the whole search stops with its caller instead of
                // being logged as a failed load.
                throw e
            } catch (e: Exception) {
                // Any other failure is only logged, so the remaining categories in the round still
                // load.
                Log.w("PlayerAppNavHost", "Falha ao carregar categoria de canais $category para a busca", e)
            }
        }
    }
}
