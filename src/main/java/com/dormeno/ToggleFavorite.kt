package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The app has one profile; favourites are stored under this id. */
internal const val FAVORITES_PROFILE_ID = "default"

/**
 * Adds [mediaId] to the favourites or removes it, in the screen states at once and in Room
 * behind them. [type] is "channel", "movie" or "series"; [category] and [logoUrl] are stored with
 * the row, so the favourites screen can list and gate an item the loaded catalogue lacks.
 */
internal fun toggleFavorite(
    coroutineScope: CoroutineScope,
    favoritesDao: FavoritesDao,
    favoriteMediaIds: MutableState<Set<String>>,
    favoriteEntities: MutableState<List<FavoriteEntity>>,
    mediaId: String,
    title: String,
    type: String,
    category: String,
    logoUrl: String?,
) {
    if (mediaId in favoriteMediaIds.value) {
        favoriteMediaIds.value = favoriteMediaIds.value - mediaId
        favoriteEntities.value = favoriteEntities.value.filterNot { it.mediaId == mediaId }
        coroutineScope.launch { favoritesDao.removeFavorite(FAVORITES_PROFILE_ID, mediaId) }
    } else {
        val favorite = FavoriteEntity(FAVORITES_PROFILE_ID, mediaId, title, type, logoUrl, category)
        favoriteMediaIds.value = favoriteMediaIds.value + mediaId
        favoriteEntities.value = favoriteEntities.value + favorite
        coroutineScope.launch { favoritesDao.addFavorite(favorite) }
    }
}
