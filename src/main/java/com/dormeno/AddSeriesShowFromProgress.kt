package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dormeno.data.FavoriteEntity
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.SeriesShow

/**
 * Adiciona à lista de séries (sem temporadas) uma série vinda de progresso
 * ou de favoritos. [showKey] é comparado com o `showKey` do progresso e com
 * o `mediaId` dos favoritos do tipo série.
 *
 * Em modo Xtream, se a série já estiver na lista, nada é feito. Caso
 * contrário, procura a série em [recentProgress] (apenas entradas com
 * `category` preenchida) e em [favoriteEntities]; o progresso tem
 * prioridade. Se não houver título e categoria, volta atrás na navegação.
 * Fora do modo Xtream, sempre volta atrás.
 */
internal suspend fun addSeriesShowFromProgress(
    activationFlowController: ActivationFlowController,
    showKey: String,
    navController: NavHostController,
    xtreamSeriesShows: MutableState<List<SeriesShow>>,
    recentProgress: MutableState<List<PlaybackProgressEntity>>,
    favoriteEntities: MutableState<List<FavoriteEntity>>,
) {
    if (activationFlowController.isXtreamMode) {
        // An already listed show returns without navigating, so no duplicate key is appended.
        if (xtreamSeriesShows.value.any { it.key == showKey }) return
        // Entries with an empty category are skipped, so a favorite with a category can still
        // supply one.
        val progressEntry = recentProgress.value.firstOrNull {
            it.showKey == showKey && it.category.isNotEmpty()
        }
        val favoriteEntry = favoriteEntities.value.firstOrNull {
            it.mediaId == showKey && it.type == "series" && it.category.isNotEmpty()
        }
        // When a progress entry exists it supplies both title and category; otherwise both come
        // from the favorite.
        val title = progressEntry?.title ?: favoriteEntry?.title
        val category = progressEntry?.category ?: favoriteEntry?.category
        if (title == null || category == null) {
            navController.popBackStack()
            return
        }
        // A new list is assigned so the state change is observed. Empty seasons mark the show as
        // not yet loaded.
        xtreamSeriesShows.value = xtreamSeriesShows.value + SeriesShow(
            key = showKey,
            title = title,
            category = category,
            logoUrl = progressEntry?.logoUrl ?: favoriteEntry?.logoUrl,
            seasons = emptyMap(),
        )
    } else {
        navController.popBackStack()
    }
}
