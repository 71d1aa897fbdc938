/*
 * Room row for a cached channel keyed by url, with an indexed, search-normalized copy of the name
 * that drives the DAO's ordering and LIKE search.
 */
package com.dormeno.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "channels_cache",
    indices = [
        Index(value = ["nameNormalized"]),
    ],
)
data class ChannelEntity(
    @PrimaryKey val url: String,
    val name: String,
    val group: String?,
    val logoUrl: String?,
    val nameNormalized: String = normalizeForSearch(name),
    val addedAt: Long? = null,
)
