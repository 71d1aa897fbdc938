package com.dormeno

import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.categoryOrDefault

/**
 * The category shown under a channel in the Continue and Favourites rows: its group, or "Outros".
 * In both playlist modes the group already holds the category's name, so the controller is not
 * consulted.
 */
internal fun displayCategoryFor(activationFlowController: ActivationFlowController, channel: Channel): String =
    channel.categoryOrDefault()
