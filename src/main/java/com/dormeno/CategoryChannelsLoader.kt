package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.categoryOrDefault
import com.dormeno.player.isLiveChannel

/**
 * Carrega a categoria inicial no carrossel do ChannelSurf a partir da URL
 * atual. Resolvido em duas etapas: primeiro procura o canal em memória; se
 * não achar, dispara um fetch só do canal na URL e depois da sua categoria.
 * Atualiza `channelSurfCategoryChannels` com os canais ao vivo da mesma
 * categoria (ou de todos os canais, se a categoria de origem for "Todos").
 * Falhas no fetch são apenas registradas no log.
 */
class CategoryChannelsLoader(
    private val activationFlowController: ActivationFlowController,
    private val url: String,
    private val categoryChannels: MutableState<List<Channel>>,
    private val currentChannel: MutableState<Channel?>,
    private val channelSurfSourceCategory: MutableState<String?>,
    private val orderedAllChannels: State<List<Channel>>,
    private val channelSurfCategoryChannels: MutableState<List<Channel>>,
) {
    suspend operator fun invoke() {
        // Matching is by exact URL; if the list holds duplicates, the first one wins.
        val selectedChannel = categoryChannels.value.firstOrNull { channel -> channel.url == url }
        if (selectedChannel != null) {
            currentChannel.value = selectedChannel
            channelSurfCategoryChannels.value = if (channelSurfSourceCategory.value == "Todos") {
                orderedAllChannels.value.filter(::isLiveChannel)
            } else {
                val currentCategory = selectedChannel.categoryOrDefault()
                categoryChannels.value
                    .filter { channel ->
                        channel.categoryOrDefault() == currentCategory &&
                            isLiveChannel(channel)
                    }
            }
            return
        }
        // The URL is not in memory. The two fetches run in sequence because the category is only
        // known once the channel has loaded.
        try {
            val loadedChannel = activationFlowController
                .loadChannelsByUrls(listOf(url))
                .firstOrNull()
            // This is assigned even when null, so a URL the fetch cannot resolve clears the
            // current channel.
            currentChannel.value = loadedChannel
            val loadedCategory = loadedChannel?.categoryOrDefault()
            // With no loaded channel the carousel becomes empty instead of keeping the previous
            // list.
            channelSurfCategoryChannels.value = if (loadedCategory == null) {
                emptyList()
            } else {
                activationFlowController
                    .loadChannelsOfCategory(loadedCategory)
                    .filter(::isLiveChannel)
            }
        } catch (cause: Exception) {
            Log.w(
                "PlayerAppNavHost",
                "Falha ao carregar os canais da categoria para o carrossel",
                cause,
            )
        }
    }
}
