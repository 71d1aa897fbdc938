/*
 * Room access to the playback_progress table, keyed by mediaId: whole-row upserts, single, batch
 * and recent reads, a live observer, and deletes of one row or all rows.
 */
package com.dormeno.player

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaybackProgressDao {
    /**
     * A row with an existing mediaId is replaced entirely, so callers must pass every field, not
     * only the changed ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PlaybackProgressEntity)

    /**
     * Null when mediaId has no row.
     */
    @Query("SELECT positionMs FROM playback_progress WHERE mediaId = :mediaId")
    suspend fun getPositionMs(mediaId: String): Long?

    @Query("SELECT * FROM playback_progress WHERE mediaId = :mediaId")
    suspend fun getEntry(mediaId: String): PlaybackProgressEntity?

    /**
     * Emits the row now and again after every change to the table; null while mediaId has no row.
     */
    @Query("SELECT * FROM playback_progress WHERE mediaId = :mediaId")
    fun observeEntry(mediaId: String): Flow<PlaybackProgressEntity?>

    @Query("SELECT * FROM playback_progress WHERE mediaId IN (:mediaIds)")
    suspend fun getEntries(mediaIds: List<String>): List<PlaybackProgressEntity>

    /**
     * Skips watched rows and returns at most limit rows, newest updatedAt first.
     */
    @Query("SELECT * FROM playback_progress WHERE watched = 0 ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun getRecentlyUpdated(limit: Int): List<PlaybackProgressEntity>

    @Query("DELETE FROM playback_progress WHERE mediaId = :mediaId")
    suspend fun delete(mediaId: String)

    @Query("DELETE FROM playback_progress")
    suspend fun clearAll()
}
