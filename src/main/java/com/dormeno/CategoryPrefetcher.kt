package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Starts loading a category's channels in the background without waiting for them. It shares the
 * mutex and job map with [ChannelCategoryLoader], so a prefetch and a selection of the same
 * category run one load. A category that fails is marked unavailable.
 */
internal class CategoryPrefetcher(
    private val activationFlowController: ActivationFlowController,
    private val bootstrapCategories: MutableState<List<String>>,
    private val loadedCategories: SnapshotStateList<String>,
    private val mutex: Mutex,
    private val jobs: MutableMap<String, Deferred<Unit>>,
    private val scope: CoroutineScope,
    private val unavailableCategories: SnapshotStateList<String>,
    private val categoryChannels: MutableState<List<Channel>>,
) : (String) -> Unit {
    private val load = ChannelCategoryLoader(
        loadedCategories, mutex, jobs, scope, activationFlowController, unavailableCategories, categoryChannels, bootstrapCategories,
    )

    override fun invoke(category: String) {
        if (category in loadedCategories) return
        scope.launch {
            try {
                load(category)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("PlayerAppNavHost", "Falha ao pré-carregar categoria de canais $category", e)
                if (category !in unavailableCategories) {
                    unavailableCategories.add(category)
                }
            }
        }
    }
}
