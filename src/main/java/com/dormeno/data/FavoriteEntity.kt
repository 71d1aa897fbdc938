/*
 * Room table row that marks one media item as a favorite for one profile.
 */
package com.dormeno.data

import androidx.room.Entity

/**
 * The composite key allows only one row per profile and media pair.
 */
@Entity(
    tableName = "favorites",
    primaryKeys = ["profileId", "mediaId"]
)
data class FavoriteEntity(
    val profileId: String,
    val mediaId: String,
    val title: String,
    val type: String,           // "channel", "movie", "series"
    val logoUrl: String? = null,
    val category: String = ""
)
