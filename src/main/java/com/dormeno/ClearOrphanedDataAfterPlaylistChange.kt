package com.dormeno

import com.dormeno.data.FavoritesDao
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.PlaybackProgressRepository

/**
 * After the device moves to another playlist, the old playlist's channel cache, favourites and
 * playback progress point at content the new one may not have: all three are dropped, and the
 * next start downloads the new playlist.
 */
suspend fun clearOrphanedDataAfterPlaylistChange(
    controller: ActivationFlowController,
    dao: FavoritesDao,
    repository: PlaybackProgressRepository,
) {
    controller.invalidateCachedActivation()
    dao.clearAll()
    repository.clearAll()
}
