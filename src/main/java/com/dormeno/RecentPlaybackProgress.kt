/*
 * Loads at most 200 recently updated playback progress records, in the order the repository
 * returns them.
 */
package com.dormeno

import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository

internal suspend fun recentPlaybackProgress(
    progressRepository: PlaybackProgressRepository
): List<PlaybackProgressEntity> {
    return progressRepository.getRecentlyUpdated(limit = 200)
}
