package com.dormeno

import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the recently updated playback progress off the main thread.
internal suspend fun recentProgress(
    progressRepository: PlaybackProgressRepository,
): List<PlaybackProgressEntity> = withContext(Dispatchers.IO) {
    // The caller resumes on its own dispatcher once the repository query returns.
    progressRepository.getRecentlyUpdated()
}
