package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.Episode
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Before the player opens [meta], records it as the series detail does when an episode is opened:
 * the tracked title (the show's) and the episode's progress metadata.
 */
internal fun recordSeriesEpisodeProgressMeta(
    scope: CoroutineScope,
    currentVodPlaybackTitle: MutableState<Pair<String, String?>?>,
    progressRepository: PlaybackProgressRepository,
    effectiveSeriesShows: List<SeriesShow>,
    meta: Episode,
) {
    val show = effectiveSeriesShows.firstOrNull { show -> show.seasons.values.any { episodes -> episodes.any { it.mediaId == meta.mediaId } } }
        ?: return
    currentVodPlaybackTitle.value = meta.mediaId to show.title
    scope.launch {
        saveSeriesMetadata(progressRepository, meta, show)
    }
}
