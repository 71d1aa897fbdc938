/*
 * Room queries for per-profile favorites: list them sorted by title, upsert one, delete one, or
 * wipe the table.
 */
package com.dormeno.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FavoritesDao {

    @Query("SELECT * FROM favorites WHERE profileId = :profileId ORDER BY title ASC")
    suspend fun getFavorites(profileId: String): List<FavoriteEntity>

    /**
     * REPLACE overwrites any row with the same profileId and mediaId, so adding again updates its
     * title, logo and category.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(favorite: FavoriteEntity)

    /**
     * If the pair is absent, no row is deleted and no error is raised.
     */
    @Query("DELETE FROM favorites WHERE profileId = :profileId AND mediaId = :mediaId")
    suspend fun removeFavorite(profileId: String, mediaId: String)

    /**
     * Removes the favorites of every profile, not just one.
     */
    @Query("DELETE FROM favorites")
    suspend fun clearAll()
}

// Favorite types
const val FAVORITE_TYPE_CHANNEL = "channel"
const val FAVORITE_TYPE_MOVIE = "movie"
const val FAVORITE_TYPE_SERIES = "series"
