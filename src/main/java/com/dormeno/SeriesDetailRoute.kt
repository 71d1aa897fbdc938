/*
 * Shows the series detail destination for the show key found in the back stack entry, reading the
 * show and its watch state from MutableState holders supplied by the caller. While no show matches
 * the key, or the matched show has no seasons, it shows a centered spinner and starts effects that
 * receive those same holders. Because invoke reads each holder's value during composition, it runs
 * again when a holder changes and can then find the show. Once seasons exist, it passes the show,
 * watch status and favorite and episode callbacks to SeriesDetailScreen.
 */
package com.dormeno

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.Episode
import com.dormeno.player.GoogleCastController
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesDetailScreen
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; each screen value lives in a holder owned by the caller, so other
 * screens share what this route reads or passes on.
 */
class SeriesDetailRoute(
    private val activationFlowController: ActivationFlowController,
    private val navController: NavHostController,
    private val progressRepository: PlaybackProgressRepository,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val coroutineScope: CoroutineScope,
    private val castController: GoogleCastController?,
    private val xtreamInfoApi: HttpXtreamInfoApi,
    private val openTrailer: (String) -> Unit,
    private val favoritesDao: FavoritesDao,
    private val effectiveSeriesShows: MutableState<List<SeriesShow>>,
    private val selectedDailyVodItem: MutableState<VodItem?>,
    private val xtreamSeriesShows: MutableState<List<SeriesShow>>,
    private val recentProgress: MutableState<List<PlaybackProgressEntity>>,
    private val favoriteEntities: MutableState<List<FavoriteEntity>>,
    private val vodStatusByMediaId: MutableState<Map<String, PlaybackProgressEntity>>,
    private val favoriteMediaIds: MutableState<Set<String>>,
    private val currentVodPlaybackTitle: MutableState<Pair<String, String?>?>
) {
    /**
     * As an extension on AnimatedContentScope, it can be called directly inside a navigation
     * composable block, which supplies that scope as receiver.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Navigation has already undone the Uri.encode the route was built with, so the argument is
        // compared with show keys as it is.
        val decodedKey = backStackEntry.arguments?.getString("showKey").orEmpty()
        // Falls back to the selected daily item when it is the requested series.
        val show = effectiveSeriesShows.value.find { it.key == decodedKey }
            ?: selectedDailyVodItem.value
                ?.takeIf { it.mediaId == decodedKey && it.type == VodType.SERIES }
                ?.let { item ->
                    SeriesShow(
                        key = item.mediaId,
                        title = item.title,
                        category = item.category,
                        logoUrl = item.logoUrl,
                        seasons = emptyMap(),
                        addedAt = item.addedAt
                    )
                }

        // No loaded show and no matching daily item, so the show is looked up by its key from
        // saved progress and favorites.
        if (show == null) {
            // The suspend lambda is rebuilt only when the controller, key or nav controller
            // changes.
            val loadEffect = remember(activationFlowController, decodedKey, navController) {
                suspend {
                    addSeriesShowFromProgress(
                        activationFlowController = activationFlowController,
                        showKey = decodedKey,
                        navController = navController,
                        xtreamSeriesShows = xtreamSeriesShows,
                        recentProgress = recentProgress,
                        favoriteEntities = favoriteEntities
                    )
                }
            }

            // Keyed on the key alone, so recompositions do not restart the lookup, and a new key
            // cancels the running one.
            LaunchedEffect(decodedKey) {
                loadEffect()
            }

            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            // Returning early keeps the season and status effects below from starting until a show
            // resolves.
            return
        }

        // A show built from the daily item has an empty seasons map, so it always goes through
        // this season load first.
        val refreshEffect = remember(show, activationFlowController) {
            suspend {
                loadSeriesSeasons(
                    show = show,
                    activationFlowController = activationFlowController,
                    xtreamSeriesShows = xtreamSeriesShows
                )
            }
        }

        // Using seasons.isEmpty() as a key restarts the load when seasons go from empty to filled
        // for the same key, e.g. true on the daily fallback, then false after loading, so
        // loadSeriesSeasons runs twice.
        LaunchedEffect(show.key, show.seasons.isEmpty()) {
            refreshEffect()
        }

        val progressEffect = remember(show, progressRepository) {
            suspend {
                loadVodStatus(
                    show = show,
                    repository = progressRepository,
                    vodStatusByMediaId = vodStatusByMediaId
                )
            }
        }

        // Status is loaded once per show key and is not reloaded when seasons arrive.
        LaunchedEffect(show.key) {
            progressEffect()
        }

        // Both effects above are already launched, so the spinner shows while they fill in the
        // seasons.
        if (show.seasons.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            return
        }

        // Reading the holder values here makes status or favorite changes recompose the detail
        // screen.
        val vodStatusByMediaIdValue = vodStatusByMediaId.value
        val isFavorite = favoriteMediaIds.value.contains(show.key)
        val onOpenEpisode = remember(
            show,
            lastWatchedUrlStore,
            lastMainDestinationStore,
            coroutineScope,
            progressRepository,
            castController,
            navController
        ) {
            { episode: Episode ->
                currentVodPlaybackTitle.value = episode.mediaId to show.title
                lastWatchedUrlStore.writeUrl("series", episode.url)
                lastMainDestinationStore.writeLastMainDestination("series")
                // The metadata save runs in the outer coroutineScope, not the composition, so it
                // continues after this route leaves the screen.
                coroutineScope.launch {
                    saveSeriesMetadata(progressRepository, episode, show)
                }
                // The cast session is checked on each tap, so a session started after composition
                // is still used.
                if (castController != null && castController.hasActiveSession()) {
                    castController.loadMedia(
                        url = episode.url,
                        title = episode.title,
                        isLive = false
                    )
                } else {
                    // Both segments are Uri.encode'd because the URL holds slashes that would
                    // otherwise break the route into extra segments.
                    navController.navigate(
                        "vod-player/${Uri.encode(episode.mediaId)}/${Uri.encode(episode.url)}"
                    )
                }
            }
        }
        // The toggle captures the show's key, title, category and logo, so it is rebuilt whenever
        // the show changes.
        val onFavoriteToggle = remember(coroutineScope, favoritesDao, show) {
            {
                toggleFavorite(
                    coroutineScope = coroutineScope,
                    favoritesDao = favoritesDao,
                    favoriteMediaIds = favoriteMediaIds,
                    favoriteEntities = favoriteEntities,
                    mediaId = show.key,
                    title = show.title,
                    type = "series", category = show.category, logoUrl = show.logoUrl
                )
            }
        }
        SeriesDetailScreen(
            show = show,
            statusByMediaId = vodStatusByMediaIdValue,
            onEpisodeSelected = onOpenEpisode,
            synopsisApi = xtreamInfoApi,
            onWatchTrailer = openTrailer,
            isFavorite = isFavorite,
            onToggleFavorite = onFavoriteToggle
        )
    }
}
