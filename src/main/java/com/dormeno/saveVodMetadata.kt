package com.dormeno

import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.VodItem

/** Saves the movie's metadata (title, logo, category) to the progress repository. */
internal suspend fun PlaybackProgressRepository.saveVodMetadata(item: VodItem) {
    // type is always "movie" here, and the item's category is stored as category.
    saveMetadata(
        mediaId = item.mediaId,
        type = "movie",
        title = item.title,
        logoUrl = item.logoUrl,
        category = item.category,
    )
}
