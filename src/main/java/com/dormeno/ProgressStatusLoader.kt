package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.VodItem

/**
 * Carrega o status de progresso de reprodução pra todos os itens de `vodItemsState`.
 */
internal class ProgressStatusLoader(
    private val progressRepository: PlaybackProgressRepository,
    private val vodItemsState: MutableState<List<VodItem>>,
) {
    /** Status de progresso por `mediaId`. */
    suspend operator fun invoke(): Map<String, PlaybackProgressEntity> =
        progressRepository.getStatusFor(vodItemsState.value.map { it.mediaId })
}
