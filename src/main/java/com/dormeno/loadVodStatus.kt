package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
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
