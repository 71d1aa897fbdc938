package com.dormeno

import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.VodItem

/** Saves the movie's metadata (title, logo, category) to the progress repository. */
internal suspend fun PlaybackProgressRepository.saveVodMetadata(item: VodItem) {
    // mediaType is always "movie" here, and the item's category is stored as groupName.
    saveMetadata(
        mediaId = item.mediaId,
        mediaType = "movie",
        title = item.title,
        logoUrl = item.logoUrl,
        groupName = item.category,
    )
}
