/*
 * Builds the movies route as a composable function object that renders VodCatalogScreen with the
 * movie items and connects its callbacks to the state holders and services it was given. When the
 * catalog is not yet complete, it also supplies the category list, a per-category loader and a
 * per-category refresher. All three share the same loaded-category set, mutex and job map. In
 * Xtream mode it adds a whole-catalog scanner. Clicks pass through the adult-content gate and then
 * either cast the item or open the movie detail route.
 */
package com.dormeno

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.GoogleCastController
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodCatalogScreen
import com.dormeno.player.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex

/**
 * Owns no state of its own: every list, flag and selection lives in caller-owned MutableState
 * holders, and invoke reads their .value during composition, so a change to any of them recomposes
 * this route.
 */
internal class MoviesRouteContent(
    private val vodCatalogComplete: Boolean,
    private val loadedVodCategories: MutableSet<String>,
    private val vodCategoryLoadMutex: Mutex,
    private val vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val coroutineScope: CoroutineScope,
    private val activationFlowController: ActivationFlowController,
    private val effectiveMovieItems: List<VodItem>,
    private val castController: GoogleCastController?,
    private val navController: NavHostController,
    private val xtreamInfoApi: HttpXtreamInfoApi,
    private val progressRepository: PlaybackProgressRepository,
    private val favoritesDao: FavoritesDao,
    private val vodMovieCategoriesState: MutableState<List<String>>,
    private val xtreamSeriesShowsState: MutableState<List<SeriesShow>>,
    private val vodCategoryItemsState: MutableState<List<VodItem>>,
    private val vodSeriesCategoriesState: MutableState<List<String>>,
    private val vodGenericScanDoneState: MutableState<Boolean>,
    private val vodStatusByMediaIdState: MutableState<Map<String, PlaybackProgressEntity>>,
    private val favoriteMediaIdsState: MutableState<Set<String>>,
    private val selectedMovieMediaIdState: MutableState<String?>,
    private val moviesSearchQueryState: MutableState<String>,
    private val selectedDailyVodItemState: MutableState<VodItem?>,
    private val inMovieRelatedChainState: MutableState<Boolean>,
    private val unlockedAdultContentState: MutableState<Boolean>,
    private val pendingAdultContentActionState: MutableState<(() -> Unit)?>,
    private val favoriteEntitiesState: MutableState<List<FavoriteEntity>>,
    private val voiceSearchBlockingState: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    // Called by the navigation host with the transition scope and back stack entry; neither
    // argument is read here.
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each local is assigned exactly once below; a null value tells VodCatalogScreen that the
        // matching feature is switched off.
        val vodMovieCategories: List<String>?
        val vodCategoryLoader: (suspend (String) -> Unit)?
        val vodCategoryRefresher: (suspend (String) -> List<VodItem>)?
        val genericVodScanner: (suspend () -> List<VodItem>)?
        val vodPlaylistScope: String
        // Category loading hooks are only supplied while the catalog is still loaded per category.
        vodMovieCategories = vodCatalogComplete.takeUnless { it }?.let { vodMovieCategoriesState.value }
        // takeUnless { it } turns vodCatalogComplete = true into null, so no loader is built; for
        // false it yields a non-null false, so let runs and the remembered loader is returned.
        vodCategoryLoader = vodCatalogComplete.takeUnless { it }?.let {
            // The loader object is rebuilt only when one of these keys changes; the MutableState
            // holders it receives are captured at creation and are not keys.
            remember(
                loadedVodCategories,
                vodCategoryLoadMutex,
                vodCategoryLoadJobs,
                coroutineScope,
                activationFlowController
            ) {
                VodCategoryLoadedAwait(
                    loadedVodCategories,
                    vodCategoryLoadMutex,
                    vodCategoryLoadJobs,
                    coroutineScope,
                    activationFlowController,
                    xtreamSeriesShowsState,
                    vodCategoryItemsState,
                    vodMovieCategoriesState,
                    vodSeriesCategoriesState
                    )
            }
        }
        // Gated the same way as the loader, and built from the same shared set, mutex and job map;
        // unlike the loader it returns the category's items.
        vodCategoryRefresher = vodCatalogComplete.takeUnless { it }?.let {
            remember(
                activationFlowController,
                loadedVodCategories,
                vodCategoryLoadMutex,
                vodCategoryLoadJobs,
                coroutineScope
            ) {
                SearchMovieFolders(
                    activationFlowController,
                    vodMovieCategoriesState,
                    loadedVodCategories,
                    vodCategoryLoadMutex,
                    vodCategoryLoadJobs,
                    coroutineScope,
                    xtreamSeriesShowsState,
                    vodCategoryItemsState,
                    vodSeriesCategoriesState
                )
            }
        }
        // Gated on Xtream mode, not on catalog completeness, so a complete catalog can still have
        // a scanner; the bound ::load reference is what gets remembered.
        genericVodScanner = activationFlowController.isXtreamMode.takeIf { it }?.let {
            remember(
                activationFlowController,
                loadedVodCategories,
                vodCategoryLoadMutex,
                vodCategoryLoadJobs,
                coroutineScope
            ) {
                LoadAllMovieItems(
                    vodGenericScanDoneState,
                    activationFlowController,
                    vodMovieCategoriesState,
                    loadedVodCategories,
                    vodCategoryLoadMutex,
                    vodCategoryLoadJobs,
                    coroutineScope,
                    xtreamSeriesShowsState,
                    vodCategoryItemsState,
                    vodSeriesCategoriesState,
                )::load
            }
        }
        // Without a current playlist id, the fixed scope "active" is used, and it is paired with
        // the "movies" kind scope below.
        vodPlaylistScope = activationFlowController.currentPlaylistId() ?: "active"
        // loadCategoriesOnDemand is the inverse of vodCatalogComplete, matching the null or
        // non-null category hooks built above.
        VodCatalogScreen(
            items = effectiveMovieItems,
            onItemClick = { item ->
                openGatedByCategory(unlockedAdultContentState, pendingAdultContentActionState, item.category) {
                    // These selections are written before casting or navigating, so the detail
                    // route or cast path starts with the clicked item already selected.
                    selectedDailyVodItemState.value = item
                    selectedMovieMediaIdState.value = item.mediaId
                    // Clearing this flag on a click from the catalog means the opened movie does
                    // not count as part of a related-movie chain.
                    inMovieRelatedChainState.value = false
                    // Casting happens only with a controller and an active session; otherwise the
                    // click falls through to local navigation.
                    if (castController != null && castController.hasActiveSession()) {
                        castController.loadMedia(item.url, item.title, isLive = false)
                    } else {
                        // Uri.encode keeps the id from breaking the route pattern; for example, a
                        // mediaId of "a/b" becomes "a%2Fb" as one path segment.
                        navController.navigate("vod/movie/${Uri.encode(item.mediaId)}")
                    }
                }
            },
            xtreamInfoApi = xtreamInfoApi,
            vodStatusByMediaId = vodStatusByMediaIdState.value,
            onWatchedToggle = { item ->
                toggleWatched(coroutineScope, vodStatusByMediaIdState, progressRepository, item)
            },
            favoriteMediaIds = favoriteMediaIdsState.value,
            onFavoriteToggle = { item ->
                toggleFavorite(coroutineScope, favoritesDao, favoriteMediaIdsState, favoriteEntitiesState, item.mediaId, item.title, type = "movie", category = item.category, logoUrl = item.logoUrl)
            },
            onAdultContentGate = { category, proceed ->
                openGatedByCategory(unlockedAdultContentState, pendingAdultContentActionState, category, proceed)
            },
            selectedMovieMediaId = selectedMovieMediaIdState.value,
            vodMovieCategories = vodMovieCategories,
            vodCategoryLoader = vodCategoryLoader,
            vodCategoryRefresher = vodCategoryRefresher,
            loadCategoriesOnDemand = !vodCatalogComplete,
            detailEmptyTitle = "Digite e toque na lupa para pesquisar um filme",
            searchPlaceholder = "Buscar um filme",
            searchQuery = moviesSearchQueryState.value,
            onSearchQueryChange = { moviesSearchQueryState.value = it },
            onResetVoiceBlocking = { voiceSearchBlockingState.value = false },
            genericVodScanner = genericVodScanner,
            vodPlaylistScope = vodPlaylistScope,
            vodKindScope = "movies"
        )
    }
}
