/*
 * Renders a catalog screen: a search field with sort chips, the title and synopsis of the focused
 * poster, a category column and a poster grid. Categories come from the explicit list or from the
 * items, and the current category falls back to the first one. Effects load the current category,
 * run a one-off scan, compute search results and fetch a synopsis once focus rests. The visible
 * list, `shown`, is either the search results or the current category's items, sorted by the
 * chosen order. `GridItemContent` renders each cell and receives the focus requesters, grid state
 * and job holders created here. `CatalogChip` draws both the category and the sort pills.
 */
package com.dormeno.player

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dormeno.data.XtreamInfoApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Catalog of movies or series: categories on the left, search and sort orders on top, the poster
 * grid of the selected category (or of the search results) below. When [vodMovieCategories] is
 * given the catalog loads per category ([vodCategoryLoader]) and a search runs through
 * [vodCategoryRefresher] over every folder; otherwise categories come from [items] and a search
 * filters them. Selection and sort order are kept per playlist and kind ([vodPlaylistScope],
 * [vodKindScope]).
 */
@Composable
fun VodCatalogScreen(
    items: List<VodItem>,
    onItemClick: (VodItem) -> Unit,
    xtreamInfoApi: XtreamInfoApi?,
    vodStatusByMediaId: Map<String, PlaybackProgressEntity>,
    onWatchedToggle: (VodItem) -> Unit,
    favoriteMediaIds: Set<String>,
    onFavoriteToggle: (VodItem) -> Unit,
    onAdultContentGate: (String, () -> Unit) -> Unit,
    selectedMovieMediaId: String?,
    vodMovieCategories: List<String>?,
    vodCategoryLoader: (suspend (String) -> Unit)?,
    vodCategoryRefresher: (suspend (String) -> List<VodItem>)?,
    loadCategoriesOnDemand: Boolean,
    detailEmptyTitle: String,
    searchPlaceholder: String,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onResetVoiceBlocking: () -> Unit,
    genericVodScanner: (suspend () -> List<VodItem>)?,
    vodPlaylistScope: String,
    vodKindScope: String,
) {
    // A non-null `vodMovieCategories` is used as given, even when empty. Otherwise the categories
    // are the distinct item categories in first-seen order, recomputed only when `items` changes.
    val categories = vodMovieCategories ?: remember(items) { items.map { it.category }.distinct() }
    // The starting value is the category of the item whose mediaId equals `selectedMovieMediaId`,
    // or null if there is no such item. It is computed again only when the playlist or kind scope
    // changes, not when `items` changes.
    var selectedCategory by remember(vodPlaylistScope, vodKindScope) {
        mutableStateOf(items.firstOrNull { it.mediaId == selectedMovieMediaId }?.category)
    }
    // A selection that is null or no longer listed falls back to the first category. With no
    // categories this is null.
    val currentCategory = selectedCategory?.takeIf { it in categories } ?: categories.firstOrNull()
    // Each new playlist or kind scope starts again at RECENTLY_ADDED.
    var sortOrder by remember(vodPlaylistScope, vodKindScope) { mutableStateOf(VodSortOrder.RECENTLY_ADDED) }
    val comparator: Comparator<VodItem> = when (sortOrder) {
        VodSortOrder.RECENTLY_ADDED -> VodAddedAtDescendingComparator()
        VodSortOrder.A_Z -> VodTitleAscendingComparator()
        VodSortOrder.Z_A -> VodTitleDescendingComparator()
    }

    // Folders still to be fetched are loaded when selected; the grid waits on a spinner meanwhile.
    val loadingCategories = remember { mutableStateMapOf<String, Boolean>() }
    // A change of category or loader cancels the running load and starts a new one. The `finally`
    // clears the loading flag even on cancellation or failure, so the spinner cannot stay up for
    // that category.
    LaunchedEffect(currentCategory, vodCategoryLoader) {
        val category = currentCategory ?: return@LaunchedEffect
        val loader = vodCategoryLoader ?: return@LaunchedEffect
        loadingCategories[category] = true
        try {
            loader(category)
        } finally {
            loadingCategories.remove(category)
        }
    }
    // Runs once for each scanner instance, and the returned list is discarded. Cancellation is
    // rethrown so leaving the screen still stops the scan; any other failure is only logged.
    LaunchedEffect(genericVodScanner) {
        try {
            genericVodScanner?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("VodCatalogScreen", "Falha ao varrer o catálogo de VOD", e)
        }
    }

    // A query searches every folder through the refresher, or the loaded items without one.
    val query = searchQuery.trim()
    // Null means no search is active. This value decides both whether the category column is shown
    // and what `shown` lists.
    var searchResults by remember { mutableStateOf<List<VodItem>?>(null) }
    // A new query cancels a refresher call still running, so only the latest query writes its
    // result. For example, "  abc " searches "abc", and a query of only spaces clears the results
    // to null.
    LaunchedEffect(query, vodCategoryRefresher, items) {
        searchResults = when {
            query.isEmpty() -> null
            vodCategoryRefresher != null -> vodCategoryRefresher(query)
            else -> items.filter { matchesSearch(it.title, query) }
        }
        // Called after the results are stored, and only for a non-empty query.
        if (query.isNotEmpty()) onResetVoiceBlocking()
    }
    // During a search the category filter is ignored. For example, results [B, A] under A_Z show
    // as [A, B] whatever the current category is.
    val shown = remember(items, currentCategory, searchResults, comparator) {
        (searchResults ?: items.filter { it.category == currentCategory }).sortedWith(comparator)
    }

    var focusedItem by remember { mutableStateOf<VodItem?>(null) }
    var focusedSynopsis by remember { mutableStateOf<String?>(null) }
    // Shows the item's own synopsis at once, and null clears the previous one. Only a movie
    // without a synopsis asks the API. Moving focus within the 400 ms restarts this effect, which
    // cancels the wait before any request is made.
    LaunchedEffect(focusedItem, xtreamInfoApi) {
        val item = focusedItem
        focusedSynopsis = item?.synopsis
        if (item != null && item.synopsis == null && item.type == VodType.MOVIE && xtreamInfoApi != null) {
            // Waits for focus to rest before asking the provider.
            delay(400)
            focusedSynopsis = xtreamInfoApi.getSynopsis(item.url)
        }
    }

    val gridState = rememberLazyGridState()
    val coroutineScope = rememberCoroutineScope()
    // The map is replaced with an empty one on each new scope. It is a plain map, so changes to it
    // do not trigger recomposition.
    val focusRequestersByMediaId = remember(vodPlaylistScope, vodKindScope) { mutableMapOf<String, FocusRequester>() }
    val categoryFocusRequester = remember { FocusRequester() }
    val searchFocusRequester = remember { FocusRequester() }
    // This flag and the three job holders below are created here and shared with
    // `GridItemContent`, which is the only code that reads or changes them.
    val fastScrolling = remember { mutableStateOf(false) }
    val fastScrollingResetJob = remember { mutableStateOf<Job?>(null) }
    val pendingStepJob = remember { mutableStateOf<Job?>(null) }
    val pendingFocusJob = remember { mutableStateOf<Job?>(null) }
    // Created again as false whenever the selected id changes, so focus can be restored for the
    // new id.
    val focusRestored = remember(selectedMovieMediaId) { mutableStateOf(false) }
    // Runs again each time `shown` changes, for example after a category finishes loading. With a
    // null selected id nothing is restored.
    LaunchedEffect(shown, selectedMovieMediaId) {
        if (selectedMovieMediaId != null) {
            vodPosterGridRestoreFocus(focusRestored, shown, gridState, focusRequestersByMediaId, selectedMovieMediaId)
        }
    }
    // Moving left or up requests focus on the category chip or the search field. The `runCatching`
    // keeps a detached requester from throwing, for example the category requester during a
    // search, when the column is hidden.
    val gridItemContent = GridItemContent(
        items = shown,
        focusRequestersByMediaId = focusRequestersByMediaId,
        statusByMediaId = vodStatusByMediaId,
        favoriteMediaIds = favoriteMediaIds,
        coroutineScope = coroutineScope,
        gridState = gridState,
        onNavigateLeftFromFirstColumn = { runCatching { categoryFocusRequester.requestFocus() } },
        navigationItems = shown,
        onNavigateUp = { runCatching { searchFocusRequester.requestFocus() } },
        onItemSelected = onItemClick,
        onItemFocused = { focusedItem = it },
        onToggleWatched = onWatchedToggle,
        onToggleFavorite = onFavoriteToggle,
        iconPainters = rememberVodCardIconPainters(),
        fastScrolling = fastScrolling,
        fastScrollingResetJob = fastScrollingResetJob,
        pendingStepJob = pendingStepJob,
        pendingFocusJob = pendingFocusJob,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The field shows the query exactly as typed; trimming applies only to the search.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                placeholder = { Text(searchPlaceholder) },
                singleLine = true,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(searchFocusRequester)
                    .testTag("vod_search_field"),
            )
            // One chip for each sort order, in enum declaration order. Clicking a chip only
            // changes the state, and the comparator and list follow on recomposition.
            VodSortOrder.entries.forEach { order ->
                CatalogChip(
                    label = order.label,
                    selected = order == sortOrder,
                    onClick = { sortOrder = order },
                    modifier = Modifier.testTag("vod_sort_${order.name}"),
                )
            }
        }
        // Shows `detailEmptyTitle` while no poster has focus.
        Text(
            text = focusedItem?.title ?: detailEmptyTitle,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.testTag("vod_detail_title"),
        )
        // The line is left out entirely while the synopsis is null.
        focusedSynopsis?.let { synopsis ->
            Text(
                text = synopsis,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Search results span every category, so the category column steps aside.
            if (searchResults == null) {
                // A fixed 200 dp column on the left; the grid takes the remaining width.
                LazyColumn(
                    modifier = Modifier.width(200.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Chips are keyed by category name. A click goes through `onAdultContentGate`,
                    // and the category is selected only if the gate runs the given block. Only the
                    // current chip carries `categoryFocusRequester`.
                    items(categories, key = { it }) { category ->
                        CatalogChip(
                            label = category,
                            selected = category == currentCategory,
                            onClick = { onAdultContentGate(category) { selectedCategory = category } },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("vod_category_$category")
                                .then(if (category == currentCategory) Modifier.focusRequester(categoryFocusRequester) else Modifier),
                        )
                    }
                }
            }
            // The weight is applied in the Row scope, so during a search, with the column removed,
            // the grid fills the whole row.
            Box(modifier = Modifier.weight(1f)) {
                // The spinner shows only when loading on demand, with no search active, the
                // current category flagged as loading and nothing yet to show. Items already
                // present stay visible while a reload runs.
                if (loadCategoriesOnDemand && searchResults == null && loadingCategories[currentCategory] == true && shown.isEmpty()) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else {
                    // `GridCells.Adaptive(120.dp)` fits as many columns of at least 120 dp as the
                    // width allows.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(120.dp),
                        state = gridState,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.testTag("vod_poster_grid"),
                    ) {
                        // Cells are keyed by mediaId, and each is drawn by `gridItemContent` for
                        // its index into `shown`.
                        items(shown.size, key = VodItemKeyFunction({ it.mediaId }, shown)) { index ->
                            gridItemContent.Content(this, index)
                        }
                    }
                }
            }
        }
    }
}

// A pill for a category or a sort order; the selected one takes the primary colours.
@Composable
private fun CatalogChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // `clip` comes before `background`, so the fill is rounded. Padding comes after `clickable`,
    // so the padded area is part of the click target.
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
