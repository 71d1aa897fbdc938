package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.parser.Channel
import com.dormeno.player.VodItem
import com.dormeno.player.classifyVodItems

/**
 * Classifica o VOD (filmes/séries) dos canais de `channelsState`.
 */
internal class ChannelVodClassifier(
    private val channelsState: MutableState<List<Channel>>,
) {
    /** Itens de VOD derivados de `channelsState`. */
    suspend operator fun invoke(): List<VodItem> =
        classifyVodItems(channelsState.value)
}
