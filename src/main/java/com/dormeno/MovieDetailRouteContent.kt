/*
 * Resolves the movie for a route's media id and renders its detail screen, wiring the play, cast,
 * related-movie, watched and favorite actions to shared state and stores. The lookup tries the
 * loaded catalog first, then the selected daily item, and then builds a minimal item from recent
 * progress or favorites. If nothing matches, it navigates to categories and renders nothing. While
 * the screen is shown, a LaunchedEffect mirrors the repository's status flow for this id into the
 * shared status map. The MutableState holders come from the caller, so every write here changes
 * state that the caller also holds.
 */
package com.dormeno

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.player.GoogleCastController
import com.dormeno.player.MovieDetailScreen
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Content of the Movies `composable("vod/movie/{mediaId}")` route. Resolves the
 * movie item for the route's media id and renders [MovieDetailScreen] for it.
 */
internal class MovieDetailRouteContent(
    private val effectiveMovieItems: List<VodItem>,
    private val navController: NavHostController,
    private val progressRepository: PlaybackProgressRepository,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val coroutineScope: CoroutineScope,
    private val castController: GoogleCastController?,
    private val xtreamInfoApi: HttpXtreamInfoApi,
    private val openTrailer: (String) -> Unit,
    private val favoritesDao: FavoritesDao,
    private val selectedDailyVodItemState: MutableState<VodItem?>,
    private val recentProgressState: MutableState<List<PlaybackProgressEntity>>,
    private val favoriteEntitiesState: MutableState<List<FavoriteEntity>>,
    private val vodStatusByMediaIdState: MutableState<Map<String, PlaybackProgressEntity>>,
    private val favoriteMediaIdsState: MutableState<Set<String>>,
    private val currentVodPlaybackTitleState: MutableState<Pair<String, String?>?>,
    private val selectedMovieMediaIdState: MutableState<String?>,
    private val inMovieRelatedChainState: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * Recomposes with the current state values on each pass, and reads the media id from the back
     * stack entry's arguments, defaulting to an empty string when it is absent.
     */
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Navigation has already undone the Uri.encode the route ids are written with.
        val mediaId = backStackEntry.arguments?.getString("mediaId").orEmpty()
        // Falls back to recent progress or favorites when the movie is not in the loaded catalog.
        val item = effectiveMovieItems.firstOrNull { it.mediaId == mediaId && it.type == VodType.MOVIE }
            ?: selectedDailyVodItemState.value?.takeIf { it.mediaId == mediaId && it.type == VodType.MOVIE }
            ?: run {
                // Only entries with a non-empty category count. A matching recent entry therefore
                // supplies both the title and the category, and favorites are used only when no
                // recent entry matches.
                val recent = recentProgressState.value
                    .firstOrNull { it.mediaId == mediaId && it.type == "movie" && it.category.isNotEmpty() }
                val fav = favoriteEntitiesState.value
                    .firstOrNull { it.mediaId == mediaId && it.type == "movie" && it.category.isNotEmpty() }
                val title = recent?.title ?: fav?.title
                val category = recent?.category ?: fav?.category
                if (title != null && category != null) {
                    // The fallback item has no stream url of its own, so the media id is used as
                    // its url. Play passes that value to the last-watched store, the cast
                    // controller or the player route.
                    VodItem(
                        mediaId = mediaId,
                        title = title,
                        url = mediaId,
                        type = VodType.MOVIE,
                        category = category,
                        logoUrl = recent?.logoUrl ?: fav?.logoUrl,
                    )
                } else null
            }
        // With no item, the screen shows nothing and leaves the route. popUpTo the start
        // destination with saveState and restoreState returns to categories without stacking
        // another copy of it.
        if (item == null) {
            LaunchedEffect(Unit) {
                navController.navigate("categories") {
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            }
            // This early return skips every composable below, including the status collector.
            return
        }
        // Keyed on mediaId, so opening another movie cancels the old collector and starts a new
        // one. A non-null status adds or replaces this id's entry in the map, and a null status
        // removes it. For example, a map of {a, b} becomes {a} when b's status turns null.
        LaunchedEffect(mediaId) {
            progressRepository.getVodStatus(mediaId).collectLatest { status ->
                vodStatusByMediaIdState.value = if (status != null) {
                    vodStatusByMediaIdState.value + (mediaId to status)
                } else {
                    vodStatusByMediaIdState.value - mediaId
                }
            }
        }
        // Holds up to 20 other movies from the same category. The sequence stops filtering once 20
        // are found, and the list is rebuilt only when the catalog, the category or the id
        // changes.
        val relatedItems = remember(effectiveMovieItems, item.category, item.mediaId) {
            effectiveMovieItems.asSequence()
                .filter { it.type == VodType.MOVIE && it.category == item.category && it.mediaId != item.mediaId }
                .take(20)
                .toList()
        }
        MovieDetailScreen(
            item = item,
            entity = vodStatusByMediaIdState.value[mediaId],
            onPlay = {
                currentVodPlaybackTitleState.value = item.mediaId to item.title
                lastWatchedUrlStore.writeUrl("movie", item.url)
                lastMainDestinationStore.writeLastMainDestination("movies")
                coroutineScope.launch {
                    // This write is launched and not awaited, so the cast call or navigation below
                    // runs without waiting for it.
                    progressRepository.upsertWatchOnOpen(item = item, progressMs = 0)
                }
                if (castController != null && castController.hasActiveSession()) {
                    // Playback goes to the active cast session when there is one; otherwise the
                    // app navigates to its own player. Both route segments are Uri-encoded so that
                    // slashes in a url don't split the path.
                    castController.loadMedia(item.url, item.title, false)
                } else {
                    navController.navigate("vod-player/${Uri.encode(item.mediaId)}/${Uri.encode(item.url)}")
                }
            },
            synopsisApi = xtreamInfoApi,
            onTrailerSelected = openTrailer,
            similarItems = relatedItems,
            onSimilarClick = { clicked ->
                selectedMovieMediaIdState.value = clicked.mediaId
                val route = "vod/movie/${Uri.encode(clicked.mediaId)}"
                if (inMovieRelatedChainState.value) {
                    // Once inside a related chain, the nearest detail entry is popped inclusively
                    // before the new one is pushed, so moving between related movies replaces that
                    // entry instead of growing the back stack.
                    navController.navigate(route) {
                        popUpTo("vod/movie/{mediaId}") { inclusive = true }
                    }
                } else {
                    // The first related click pushes normally on top of the current detail and
                    // marks the chain, so later related clicks take the replacing branch.
                    inMovieRelatedChainState.value = true
                    navController.navigate(route)
                }
            },
            progressByMediaId = vodStatusByMediaIdState.value,
            isFavorite = favoriteMediaIdsState.value.contains(item.mediaId),
            onWatchedClick = {
                toggleWatched(coroutineScope, vodStatusByMediaIdState, progressRepository, item)
            },
            onFavoriteClick = {
                toggleFavorite(
                    coroutineScope,
                    favoritesDao,
                    favoriteMediaIdsState,
                    favoriteEntitiesState,
                    item.mediaId,
                    item.title,
                    "movie", item.category, item.logoUrl,
                )
            },
        )
    }
}
