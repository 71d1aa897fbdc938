package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Legge lo stato di [mediaId] su IO e lo unisce alla mappa in [state]. */
internal suspend fun PlaybackProgressRepository.loadVodStatus(
    mediaId: String,
    state: MutableState<Map<String, PlaybackProgressEntity>>,
) {
    val st = withContext(Dispatchers.IO) { fetchFreshStatus(mediaId) }
    // Keys in st replace existing entries for the same media. All other entries are kept in a new
    // map.
    state.value = state.value + st
}

/**
 * Carrega o progresso salvo ([PlaybackProgressRepository.getStatusFor]) de
 * todos os episódios das temporadas da [show] e mescla o resultado em
 * [vodStatusByMediaId].
 *
 * Roda a consulta no dispatcher de IO.
 */
internal suspend fun loadVodStatus(
    show: SeriesShow,
    repository: PlaybackProgressRepository,
    vodStatusByMediaId: MutableState<Map<String, PlaybackProgressEntity>>,
) {
    val ids = show.seasons.values.flatten().map { it.mediaId }
    // Keeps the repository query off the caller's dispatcher.
    val statuses = withContext(Dispatchers.IO) { repository.getStatusFor(ids) }
    // New statuses overwrite older ones for the same mediaId; entries for other shows are kept.
    vodStatusByMediaId.value = vodStatusByMediaId.value + statuses
}
