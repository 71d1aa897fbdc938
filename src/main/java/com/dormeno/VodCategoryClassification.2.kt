package com.dormeno

import com.dormeno.data.XtreamCategoryType
import com.dormeno.player.ActivationFlowController

internal class VodCategoryClassification(
    private val controller: ActivationFlowController,
) {
    /**
     * Delegates classification entirely to the controller and keeps no state of its own.
     */
    operator fun invoke(category: String): XtreamCategoryType =
        controller.xtreamCategoryType(category)
}
