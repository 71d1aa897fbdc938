/*
 * Builds the series catalog route: it turns the shared series show list into catalog items and
 * hands them, together with callbacks and optional loading helpers, to VodCatalogScreen. All state
 * lives in MutableState holders and collections passed in from outside. The category loader,
 * refresher and generic scanner all receive the same loaded-category set, mutex and job map. Item
 * clicks go through the adult-content gate with the item's category. Only then does openSeriesItem
 * update the selection state and navigate to the detail route.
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
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodCatalogScreen
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex

/**
 * Holds only references supplied by the caller, so every write made here lands in state that other
 * screens can observe.
 */
internal class SeriesRouteContent(
    private val vodCatalogComplete: Boolean,
    private val loadedVodCategories: MutableSet<String>,
    private val vodCategoryLoadMutex: Mutex,
    private val vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val coroutineScope: CoroutineScope,
    private val activationFlowController: ActivationFlowController,
    private val navController: NavHostController,
    private val xtreamInfoApi: HttpXtreamInfoApi,
    private val favoritesDao: FavoritesDao,
    private val effectiveSeriesShowsState: MutableState<List<SeriesShow>>,
    private val vodSeriesCategoriesState: MutableState<List<String>>,
    private val xtreamSeriesShowsState: MutableState<List<SeriesShow>>,
    private val vodCategoryItemsState: MutableState<List<VodItem>>,
    private val vodMovieCategoriesState: MutableState<List<String>>,
    private val vodGenericScanDoneState: MutableState<Boolean>,
    private val favoriteMediaIdsState: MutableState<Set<String>>,
    private val selectedSeriesShowKeyState: MutableState<String?>,
    private val seriesSearchQueryState: MutableState<String>,
    private val selectedDailyVodItemState: MutableState<VodItem?>,
    private val unlockedAdultContentState: MutableState<Boolean>,
    private val pendingAdultContentActionState: MutableState<(() -> Unit)?>,
    private val favoriteEntitiesState: MutableState<List<FavoriteEntity>>,
    private val voiceSearchBlockingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Reading value during composition subscribes this route to changes, so assigning a new
        // show list triggers recomposition.
        val effectiveSeriesShows = effectiveSeriesShowsState.value
        // Keyed on the list instance, so the mapping reruns only when a different list is
        // assigned, not on every recomposition.
        val vodSeries = remember(effectiveSeriesShows) {
            // The show key becomes mediaId, so selection, favorites and navigation all identify a
            // series by its show key; the url is left empty.
            effectiveSeriesShows.map { show ->
                VodItem(
                    mediaId = show.key, title = show.title, url = "",
                    type = VodType.SERIES, category = show.category,
                    logoUrl = show.logoUrl, addedAt = show.addedAt,
                    synopsis = show.synopsis, durationMinutes = show.durationMinutes
                )
            }
        }
        // When vodCatalogComplete is true, categories, loader and refresher are all null and
        // loadCategoriesOnDemand is false. When it is false, all three are supplied and on-demand
        // loading is turned on.
        val seriesCategories = if (vodCatalogComplete) null else vodSeriesCategoriesState.value
        // Remembered against the shared loading structures, so one loader instance survives
        // recompositions while those objects stay the same.
        val seriesCategoryLoader = if (vodCatalogComplete) null else remember(
            loadedVodCategories, vodCategoryLoadMutex, vodCategoryLoadJobs, coroutineScope, activationFlowController
        ) {
            VodCategoryLoadedAwait(
                loadedVodCategories = loadedVodCategories,
                vodCategoryLoadMutex = vodCategoryLoadMutex,
                vodCategoryLoadJobs = vodCategoryLoadJobs,
                coroutineScope = coroutineScope,
                activationFlowController = activationFlowController,
                xtreamSeriesShowsState = xtreamSeriesShowsState,
                vodCategoryItemsState = vodCategoryItemsState,
                vodMovieCategoriesState = vodMovieCategoriesState,
                vodSeriesCategoriesState = vodSeriesCategoriesState
            )
        }
        // Gets the same mutex, job map and loaded-category set as the loader, so both work against
        // one record of category loads.
        val seriesCategoryRefresher = if (vodCatalogComplete) null else remember(
            activationFlowController, loadedVodCategories, vodCategoryLoadMutex, vodCategoryLoadJobs, coroutineScope
        ) {
            SearchSeriesFolders(
                activationFlowController = activationFlowController,
                vodMovieCategories = vodMovieCategoriesState,
                loadedVodCategories = loadedVodCategories,
                vodCategoryLoadMutex = vodCategoryLoadMutex,
                vodCategoryLoadJobs = vodCategoryLoadJobs,
                coroutineScope = coroutineScope,
                xtreamSeriesShows = xtreamSeriesShowsState,
                vodCategoryItems = vodCategoryItemsState,
                vodSeriesCategories = vodSeriesCategoriesState
            )
        }
        // Depends only on Xtream mode, not on catalog completeness. Outside Xtream mode the screen
        // gets no generic scanner.
        val vodGenericScanner = if (activationFlowController.isXtreamMode) remember(
            activationFlowController, loadedVodCategories, vodCategoryLoadMutex, vodCategoryLoadJobs, coroutineScope
        ) {
            LoadAllSeriesItems(
                vodGenericScanDone = vodGenericScanDoneState,
                activationFlowController = activationFlowController,
                vodMovieCategories = vodMovieCategoriesState,
                loadedVodCategories = loadedVodCategories,
                vodCategoryLoadMutex = vodCategoryLoadMutex,
                vodCategoryLoadJobs = vodCategoryLoadJobs,
                coroutineScope = coroutineScope,
                xtreamSeriesShows = xtreamSeriesShowsState,
                vodCategoryItems = vodCategoryItemsState,
                vodSeriesCategories = vodSeriesCategoriesState
            )
        } else null
        // Falls back to the literal "active" when no playlist id is available. The value becomes
        // vodPlaylistScope, paired with vodKindScope "series".
        val activeProfileId = activationFlowController.currentPlaylistId() ?: "active"
        // The watched toggle does nothing and the status map is empty. Favorites are toggled with
        // the kind "series", and the selected series key is passed through the movie-selection
        // parameter.
        VodCatalogScreen(
            items = vodSeries,
            onItemClick = remember(activationFlowController, navController) {
                { item ->
                    openGatedByCategory(unlockedAdultContentState, pendingAdultContentActionState, item.category) { openSeriesItem(item, activationFlowController, navController, selectedDailyVodItemState, xtreamSeriesShowsState, selectedSeriesShowKeyState) }
                }
            },
            xtreamInfoApi = xtreamInfoApi,
            vodStatusByMediaId = emptyMap(),
            onWatchedToggle = remember { { _: VodItem -> } },
            favoriteMediaIds = favoriteMediaIdsState.value,
            onFavoriteToggle = remember(coroutineScope, favoritesDao) {
                { item -> toggleFavorite(coroutineScope, favoritesDao, favoriteMediaIdsState, favoriteEntitiesState, item.mediaId, item.title, "series", item.category, item.logoUrl) }
            },
            onAdultContentGate = remember { { category, onOpen -> openGatedByCategory(unlockedAdultContentState, pendingAdultContentActionState, category, onOpen) } },
            selectedMovieMediaId = selectedSeriesShowKeyState.value,
            vodMovieCategories = seriesCategories,
            vodCategoryLoader = seriesCategoryLoader,
            vodCategoryRefresher = seriesCategoryRefresher,
            loadCategoriesOnDemand = !vodCatalogComplete,
            detailEmptyTitle = "Digite e toque na lupa para pesquisar uma série",
            searchPlaceholder = "Buscar uma série",
            searchQuery = seriesSearchQueryState.value,
            onSearchQueryChange = remember { { value -> seriesSearchQueryState.value = value } },
            onResetVoiceBlocking = remember { { voiceSearchBlockingState.value = false } },
            genericVodScanner = vodGenericScanner,
            vodPlaylistScope = activeProfileId,
            vodKindScope = "series"
        )
    }

    // In Xtream mode the show is added to the known series list if missing, then its detail route is opened.
    private fun openSeriesItem(
        item: VodItem,
        activationFlowController: ActivationFlowController,
        navController: NavHostController,
        selectedDailyVodItem: androidx.compose.runtime.MutableState<VodItem?>,
        xtreamSeriesShows: androidx.compose.runtime.MutableState<List<SeriesShow>>,
        selectedSeriesShowKey: androidx.compose.runtime.MutableState<String?>
    ) {
        // Stored before navigation so the destination can read the clicked item.
        selectedDailyVodItem.value = item
        if (activationFlowController.isXtreamMode) {
            val shows = xtreamSeriesShows.value
            // Duplicate guard by key: with keys [a, b], clicking c gives [a, b, c], while clicking
            // a leaves the list unchanged.
            if (shows.none { it.key == item.mediaId }) {
                // Assigns a new list rather than mutating the old one, so observers of the state
                // see the change. The new show carries an empty map and the item's addedAt.
                xtreamSeriesShows.value = shows + SeriesShow(item.mediaId, item.title, item.category, item.logoUrl, emptyMap(), item.addedAt)
            }
        }
        // Set before navigating so the selection is already in place when the detail route is
        // composed.
        selectedSeriesShowKey.value = item.mediaId
        // Uri.encode escapes characters such as '/' in the key, so the id stays a single route
        // segment.
        navController.navigate("vod/series/${Uri.encode(item.mediaId)}")
    }
}
