package com.dormeno

import com.dormeno.player.Episode
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow

/**
 * Persiste os metadados (título, logo, categoria, chave da série, número do
 * episódio) de um episódio de série.
 */
internal suspend fun saveSeriesMetadata(
    repository: PlaybackProgressRepository,
    episode: Episode,
    show: SeriesShow,
) {
    // The "series" type, category and show key let this progress be matched back to its show
    // later.
    repository.saveMetadata(
        episode.mediaId,
        "series",
        show.title,
        show.logoUrl,
        show.category,
        show.key,
        episode.episodeNumber,
    )
}
