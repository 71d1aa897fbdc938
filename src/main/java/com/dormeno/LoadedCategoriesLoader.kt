package com.dormeno

import com.dormeno.player.ActivationFlowController

/**
 * Lets callers invoke the loader like a function with an index.
 */
internal class LoadedCategoriesLoader(
    private val activationFlowController: ActivationFlowController,
) {
    suspend operator fun invoke(index: Int): List<String> =
        loadCategoriesOnce(activationFlowController = activationFlowController, index = index)
}
