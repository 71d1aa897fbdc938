package com.dormeno

import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.VodItem
import com.dormeno.player.classifyVodItem

/**
 * Carrega os canais de uma categoria via [ActivationFlowController.loadChannelsOfCategory] e
 * classifica o resultado via [classifyVodItem].
 */
internal class CategoryVodLookup(
    private val activationFlowController: ActivationFlowController,
    private val category: String,
) {
    /** Itens de VOD (filmes/series) dessa categoria ([category]). */
    suspend operator fun invoke(): List<VodItem> {
        val channels: List<Channel> = activationFlowController.loadChannelsOfCategory(category)
        // Channels for which classifyVodItem returns null are dropped. The rest keep the order
        // that loadChannelsOfCategory returned.
        return channels.mapNotNull(::classifyVodItem)
    }
}
