/*
 * Stores one saved playback position per mediaId in the playback_progress table, plus metadata
 * that defaults to empty, zero, false or null.
 */
package com.dormeno.player

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playback_progress")
data class PlaybackProgressEntity(
    @PrimaryKey val mediaId: String,
    val positionMs: Long,
    val watched: Boolean = false,
    val updatedAt: Long = 0L,
    val durationMs: Long = 0L,
    val type: String = "",
    val title: String = "",
    val logoUrl: String? = null,
    val category: String = "",
    val showKey: String? = null,
    val episodeNumber: Int? = null,
)
