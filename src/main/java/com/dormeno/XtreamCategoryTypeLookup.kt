/*
 * Wraps ActivationFlowController as a (String) -> XtreamCategoryType? function that returns its
 * xtreamCategoryType result for each label unchanged.
 */
package com.dormeno

import com.dormeno.data.XtreamCategoryType
import com.dormeno.player.ActivationFlowController

internal class XtreamCategoryTypeLookup(
    private val activationFlowController: ActivationFlowController,
) : (String) -> XtreamCategoryType? {
    override fun invoke(label: String): XtreamCategoryType? = activationFlowController.xtreamCategoryType(label)
}
