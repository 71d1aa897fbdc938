package com.dormeno

import android.util.Log
import com.dormeno.player.ActivationFlowController
import kotlinx.coroutines.CancellationException

/**
 * Lets callers invoke the loader like a function with an index.
 */
internal class LoadedCategoriesLoader(
    private val activationFlowController: ActivationFlowController,
) {
    suspend operator fun invoke(index: Int): List<String> =
        loadCategoriesOnce(activationFlowController = activationFlowController, index = index)
}

/**
 * One attempt at the playlist's categories; [index] is the attempt number. A failure gives an empty
 * list, which the caller's retry treats as "try again".
 */
private suspend fun loadCategoriesOnce(activationFlowController: ActivationFlowController, index: Int): List<String> =
    try {
        activationFlowController.loadCachedCategories().orEmpty()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("PlayerAppNavHost", "Falha ao carregar as categorias (tentativa ${index + 1})", e)
        emptyList()
    }
