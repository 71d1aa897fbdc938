package com.dormeno

import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository

/** Legge lo stato di riproduzione del solo [mediaId]. */
internal suspend fun PlaybackProgressRepository.fetchFreshStatus(
    mediaId: String,
): Map<String, PlaybackProgressEntity> = getStatusFor(listOf(mediaId))
