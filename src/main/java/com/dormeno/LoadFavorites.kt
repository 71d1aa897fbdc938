package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.data.FAVORITE_TYPE_CHANNEL
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController

/** Loads the stored favourites into the states the hearts and the favourites screen read. */
internal suspend fun loadFavorites(
    favoritesDao: FavoritesDao,
    favoriteMediaIds: MutableState<Set<String>>,
    favoriteEntities: MutableState<List<FavoriteEntity>>,
) {
    val favorites = favoritesDao.getFavorites(FAVORITES_PROFILE_ID)
    favoriteEntities.value = favorites
    favoriteMediaIds.value = favorites.mapTo(LinkedHashSet()) { it.mediaId }
}

/**
 * Resolves the favourite channels against the cached playlist, for Home's favourites row and the
 * favourites screen's TV tab. Run again whenever [favoriteEntities] changes, so a heart toggled
 * anywhere shows there.
 */
internal suspend fun loadFavoriteChannels(
    activationFlowController: ActivationFlowController,
    favoriteEntities: List<FavoriteEntity>,
    favoriteChannelsFromDb: MutableState<List<Channel>>,
) {
    val urls = favoriteEntities.filter { it.type == FAVORITE_TYPE_CHANNEL }.map { it.mediaId }
    favoriteChannelsFromDb.value = activationFlowController.loadChannelsByUrls(urls)
}
