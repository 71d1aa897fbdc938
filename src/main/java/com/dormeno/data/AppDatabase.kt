/*
 * Room database at schema version 4 holding favorites, cached channels and playback progress,
 * exposing three DAOs; schema JSON is not exported.
 */
package com.dormeno.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressDao

@Database(
    entities = [FavoriteEntity::class, ChannelEntity::class, PlaybackProgressEntity::class],
    version = 4,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun favoritesDao(): FavoritesDao
    abstract fun channelCacheDao(): ChannelCacheDao
    abstract fun playbackProgressDao(): PlaybackProgressDao
}
