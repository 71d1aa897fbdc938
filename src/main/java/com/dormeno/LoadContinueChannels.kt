/*
 * Reads recent playback progress off the main thread and publishes it, then turns the rows' media
 * ids into a URL-keyed channel map.
 */
package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads recent-progress rows, then batch-resolves their Room-cached channel entities.
 */
internal suspend fun loadContinueChannels(
    appController: ActivationFlowController,
    playbackProgressRepository: PlaybackProgressRepository,
    recentProgress: MutableState<List<PlaybackProgressEntity>>,
    roomChannelsByUrl: MutableState<Map<String, Channel>>
) {
    val progressRows = withContext(Dispatchers.IO) {
        recentProgress(playbackProgressRepository)
    }
    // Set before channels are resolved, so the rows are kept even when that lookup throws.
    recentProgress.value = progressRows
    val sources = progressRows.map { it.mediaId }
    roomChannelsByUrl.value = try {
        val resolved = appController.loadChannelsByUrls(sources)
        // Sized to the result; if two channels share a URL, the later one wins.
        buildMap(resolved.size) { resolved.forEach { put(it.url, it) } }
    } catch (failure: Exception) {
        Log.w("PlayerAppNavHost", "Falha ao resolver os itens de Continue", failure)
        // On failure the map is cleared rather than left holding entries from an earlier load.
        emptyMap()
    }
}
