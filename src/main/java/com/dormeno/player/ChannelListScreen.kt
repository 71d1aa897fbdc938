/*
 * Builds the live-channel browser. ChannelListScreen owns the search, category and preview state,
 * picks which channels are visible, and hands that state as MutableState objects to
 * ChannelListScreenContent. ChannelListContent lays out the wide view of category column, channel
 * list and preview panel, and shares the same kind of state objects with its focus helpers and row
 * content. Effects drive the work: category loading is keyed on the selected tab, search on the
 * submitted query, and playback on the preview channel and player. Rows request their programmes
 * as they are composed, and the panel shows the programme airing now.
 */
package com.dormeno.player

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dormeno.epg.Programme
import com.dormeno.epg.currentProgrammeFor
import com.dormeno.epg.formatProgrammeTimeRange
import com.dormeno.parser.Channel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** The category tab that lists every non-adult channel. */
internal const val ALL_CHANNELS_CATEGORY = "Todos"

/**
 * Log tag for the search and category-load failures below.
 */
private const val TAG = "ChannelListScreen"

/**
 * The live channels screen: categories ("Todos" first), the channels of the selected one, the
 * search, and on wide screens the preview of the focused channel. It opens on the category the
 * user last browsed from, else on the category of the selected channel, else on the first
 * non-adult category; a category's channels are loaded on demand through [onSelectCategory].
 */
@Composable
fun ChannelListScreen(
    channels: List<Channel>,
    voiceSearchQuery: String,
    onClearVoiceSearch: () -> Unit,
    allNonAdultChannels: List<Channel>,
    hasLoadedChannels: Boolean,
    onSelectChannel: (Channel) -> Unit,
    programmesByChannelUrl: Map<String, List<Programme>>,
    favoriteMediaIds: Set<String>,
    onToggleFavorite: (Channel) -> Unit,
    selectedChannelUrl: String?,
    channelSurfSourceCategory: String?,
    lastWatchedChannelUrlResolved: Boolean,
    lastWatchedChannel: Channel?,
    previewPlayer: ChannelPreviewPlayer?,
    previewSurface: @Composable (Modifier) -> Unit,
    showPreviewFailed: Boolean,
    onPreviewChannel: (Channel) -> Unit,
    onLoadProgrammes: (Channel) -> Unit,
    isChannelGated: (Channel) -> Boolean,
    onGatedAction: (String, () -> Unit) -> Unit,
    onFocusVoiceSearch: () -> Unit,
    bootstrapCategories: List<String>,
    onSelectCategory: suspend (String) -> Unit,
    fullPlaylistChannels: List<Channel>?,
    onPrefetchCategory: (String) -> Unit,
    railWidth: Dp,
    onCategoryShown: (String) -> Unit,
    onSearchChannels: suspend (String) -> List<Channel>,
) {
    // searchQuery holds the text being typed, while submittedSearchQuery is what actually gets
    // searched; it changes only on submit or on a voice query, so typing alone starts no search.
    val searchQuery = remember { mutableStateOf(voiceSearchQuery) }
    val submittedSearchQuery = remember { mutableStateOf(voiceSearchQuery) }
    // This is a counter, so each bump counts as a new focus request even when the query text is
    // unchanged.
    val searchFocusRequestId = remember { mutableStateOf(0) }
    var searchResults by remember { mutableStateOf(emptyList<Channel>()) }
    var searchInProgress by remember { mutableStateOf(false) }
    // Stays empty until the categories effect picks a tab, and the load effect skips the empty
    // value, so nothing loads before that choice.
    val selectedCategory = remember { mutableStateOf("") }
    val settlingInitialCategory = remember { mutableStateOf(true) }
    var allCategoriesLoading by remember { mutableStateOf(false) }
    // The preview starts on the selected channel, so coming back from full screen keeps it.
    val previewChannel = remember {
        // Candidates are checked in order: loaded channels, then the last watched channel, then
        // the full playlist. The first one with the selected URL wins; with no match the preview
        // starts empty. The remember has no keys, so later changes to these inputs do not reset
        // it.
        mutableStateOf(
            (channels + listOfNotNull(lastWatchedChannel, fullPlaylistChannels?.firstOrNull { it.url == selectedChannelUrl }))
                .firstOrNull { it.url == selectedChannelUrl },
        )
    }
    // Lets callbacks built earlier reach the latest player instead of the one captured when they
    // were created.
    val currentPreviewPlayer = rememberUpdatedState(previewPlayer)

    // A voice query arrives as a submitted search.
    LaunchedEffect(voiceSearchQuery) {
        // After the query is copied, the parent is told to clear it; the effect then reruns on a
        // blank value and does nothing, so the same query can be delivered again later.
        if (voiceSearchQuery.isNotBlank()) {
            searchQuery.value = voiceSearchQuery
            submittedSearchQuery.value = voiceSearchQuery
            searchFocusRequestId.value = searchFocusRequestId.value + 1
            onClearVoiceSearch()
        }
    }

    // Keyed on the submitted text, so a new submission cancels a search that is still running,
    // while resubmitting identical text does not rerun it.
    LaunchedEffect(submittedSearchQuery.value) {
        val query = submittedSearchQuery.value
        if (query.isBlank()) {
            searchInProgress = false
            searchResults = emptyList()
            return@LaunchedEffect
        }
        searchInProgress = true
        searchResults = try {
            onSearchChannels(query)
        } catch (e: CancellationException) {
            // Rethrown so that a search cancelled by a newer submission stops without replacing
            // the results with an empty list.
            throw e
        } catch (e: Exception) {
            // Any other failure is logged and shows as no results.
            Log.w(TAG, "Falha na busca de canais \"$query\"", e)
            emptyList()
        }
        searchInProgress = false
    }

    // Without bootstrap categories the playlist's own groups are the categories.
    val categories = remember(bootstrapCategories, channels) {
        (listOf(ALL_CHANNELS_CATEGORY) + bootstrapCategories.ifEmpty { channels.map { it.categoryOrDefault() } })
            .distinct()
    }

    LaunchedEffect(categories) {
        if (selectedCategory.value in categories) return@LaunchedEffect
        val selectedChannel = previewChannel.value?.takeIf { !isChannelGated(it) }
        selectedCategory.value = channelSurfSourceCategory?.takeIf { it in categories && !isAdultCategory(it) }
            ?: selectedChannel?.categoryOrDefault()?.takeIf { it in categories }
            ?: categories.firstOrNull { it != ALL_CHANNELS_CATEGORY && !isAdultCategory(it) }
            ?: ALL_CHANNELS_CATEGORY
    }

    // Runs on every tab change; switching tabs cancels the previous run, including a load still in
    // progress.
    LaunchedEffect(selectedCategory.value) {
        val category = selectedCategory.value
        if (category.isEmpty()) return@LaunchedEffect
        onCategoryShown(category)
        if (bootstrapCategories.isEmpty()) {
            // Every channel is already in the list; nothing to load.
            settlingInitialCategory.value = false
        } else if (category == ALL_CHANNELS_CATEGORY) {
            settlingInitialCategory.value = false
            allCategoriesLoading = true
            try {
                val throttle = Semaphore(4)
                coroutineScope {
                    categories
                        .filter { it != ALL_CHANNELS_CATEGORY && !isAdultCategory(it) }
                        .forEach { launch { loadCategoryWithThrottle(onSelectCategory, throttle, it) } }
                }
            } finally {
                allCategoriesLoading = false
            }
        } else {
            // A failed load is only logged, so the tab still settles and prefetches its
            // neighbours. Cancellation is rethrown, so a run abandoned by a tab change stops here
            // without logging.
            try {
                onSelectCategory(category)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao carregar categoria \"$category\"", e)
            }
            settlingInitialCategory.value = false
            // The neighbours load in the background, so moving along the column finds them ready.
            val index = categories.indexOf(category)
            listOfNotNull(categories.getOrNull(index - 1), categories.getOrNull(index + 1))
                .filter { it != ALL_CHANNELS_CATEGORY && !isAdultCategory(it) }
                .forEach(onPrefetchCategory)
        }
    }

    val channelsInTab = remember(selectedCategory.value, channels, allNonAdultChannels) {
        if (selectedCategory.value == ALL_CHANNELS_CATEGORY) {
            allNonAdultChannels.ifEmpty { channels.filterNot { isAdultCategory(it.categoryOrDefault()) } }
        } else {
            channels.filter { it.categoryOrDefault() == selectedCategory.value }
        }
    }
    // A submitted non-blank query replaces the tab's channels with the search results, whichever
    // tab is selected.
    val visibleChannels = if (submittedSearchQuery.value.isNotBlank()) searchResults else channelsInTab

    // The preview plays the channel it is set to and counts as the channel last accessed.
    LaunchedEffect(previewChannel.value?.url, previewPlayer) {
        // The effect is keyed on the player too, so a player that arrives or is replaced starts
        // the same channel again; with no channel or no player nothing plays.
        val channel = previewChannel.value ?: return@LaunchedEffect
        val player = previewPlayer ?: return@LaunchedEffect
        player.play(channel.url)
        onPreviewChannel(channel)
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The preview panel gets the width left after the rail and the category column, floored at
        // 0. For example, 960 dp with an 80 dp rail leaves 880 dp minus the column width.
        ChannelListScreenContent(
            searchInProgress = searchInProgress,
            visibleChannels = visibleChannels,
            searchQuery = searchQuery,
            submittedSearchQuery = submittedSearchQuery,
            searchFocusRequestId = searchFocusRequestId,
            settlingInitialCategory = settlingInitialCategory,
            showAllChannelsLoading = selectedCategory.value == ALL_CHANNELS_CATEGORY &&
                (hasLoadedChannels || allCategoriesLoading),
            categories = categories,
            categoryLabelFor = { category -> category },
            onCategorySelectedGate = onGatedAction,
            selectedCategory = selectedCategory,
            programmesByChannelUrl = programmesByChannelUrl,
            favoriteUrls = favoriteMediaIds,
            selectedChannelUrl = selectedChannelUrl.orEmpty(),
            onChannelSelected = onSelectChannel,
            onToggleFavorite = onToggleFavorite,
            previewPanelWidth = (maxWidth - railWidth - CATEGORY_COLUMN_WIDTH).value.coerceAtLeast(0f),
            channelsInTab = channelsInTab,
            previewChannel = previewChannel,
            previewPlayer = previewPlayer,
            previewSurface = previewSurface,
            previewFailed = showPreviewFailed,
            currentPreviewPlayer = currentPreviewPlayer,
            allChannelsOrdered = allNonAdultChannels,
            channels = channels,
            onNavigateLeftToRail = onFocusVoiceSearch,
            isContentLocked = isChannelGated,
            onLoadProgrammes = onLoadProgrammes,
        )
    }
}

/**
 * The wide layout: category column, search and channel list, and the preview panel of
 * [previewPanelWidth] dp. Focusing a row previews it; Right from a row goes to the preview, Left
 * back to the categories; Enter on the preview opens the channel, or retries a failed preview.
 */
@Composable
internal fun BoxWithConstraintsScope.ChannelListContent(
    previewPanelWidth: Float,
    visibleChannels: List<Channel>,
    selectedChannelUrl: String,
    channelsInTab: List<Channel>,
    searchInProgress: Boolean,
    previewChannel: MutableState<Channel?>,
    submittedSearchQuery: MutableState<String>,
    selectedCategory: MutableState<String>,
    previewPlayer: ChannelPreviewPlayer?,
    previewSurface: @Composable (Modifier) -> Unit,
    previewFailed: Boolean,
    onChannelSelected: (Channel) -> Unit,
    currentPreviewPlayer: State<ChannelPreviewPlayer?>,
    searchQuery: MutableState<String>,
    searchFocusRequestId: MutableState<Int>,
    categories: List<String>,
    onCategorySelectedGate: (String, () -> Unit) -> Unit,
    allChannelsOrdered: List<Channel>,
    channels: List<Channel>,
    onNavigateLeftToRail: () -> Unit,
    categoryLabelFor: (String) -> String,
    showAllChannelsLoading: Boolean,
    programmesByChannelUrl: Map<String, List<Programme>>,
    favoriteUrls: Set<String>,
    isContentLocked: (Channel) -> Boolean,
    onToggleFavorite: (Channel) -> Unit,
    onLoadProgrammes: (Channel) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val channelListState = rememberLazyListState()
    // Keyed by row index rather than URL, so rows that repeat a URL get separate entries; the map
    // is shared with the focus helpers and the row content.
    val focusRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    val previewFocusRequester = remember { FocusRequester() }
    // Handed to CategoryColumn as its selected-category focus request id; the row content receives
    // the same state to bump it.
    val focusCategoryRequestId = remember { mutableStateOf(0) }
    val pendingFocusJob = remember { mutableStateOf<Job?>(null) }
    val realFocusedUrl = remember { mutableStateOf<String?>(null) }
    val categoryFocusTransitionInProgress = remember { mutableStateOf(false) }
    val categoryFocusTransitionSafetyJob = remember { mutableStateOf<Job?>(null) }
    // Passed to searchFocusEffect together with searchFocusRequestId, so that effect can tell a
    // new request from one it has already handled.
    val handledSearchFocusRequestId = remember { mutableStateOf(0) }
    val isPreviewFocused = remember { mutableStateOf(false) }

    // Reruns whenever the tab's channel list changes, for example after a category switch or a
    // load that adds channels.
    LaunchedEffect(channelsInTab) {
        focusFirstChannelInTab(
            channelsInTab,
            submittedSearchQuery,
            previewChannel,
            visibleChannels,
            channelListState,
            focusRequesters,
            categoryFocusTransitionInProgress,
        )
    }
    // Reruns when the preview channel or the visible rows change, and shares realFocusedUrl and
    // the transition flag with the row content and the category handler.
    LaunchedEffect(previewChannel.value, visibleChannels) {
        syncPreviewFocus(
            submittedSearchQuery,
            previewChannel,
            realFocusedUrl,
            categoryFocusTransitionInProgress,
            visibleChannels,
            channelListState,
            focusRequesters,
        )
    }
    // Also keyed on searchInProgress and the visible rows, so it runs again when a search finishes
    // or the results change, not only on a new request.
    LaunchedEffect(searchFocusRequestId.value, searchInProgress, visibleChannels) {
        searchFocusEffect(
            searchInProgress,
            visibleChannels,
            searchFocusRequestId,
            handledSearchFocusRequestId,
            submittedSearchQuery,
            channelListState,
            focusRequesters,
        )
    }
    // Rebuilt on each recomposition, so the handler always works on the current visibleChannels
    // and channel lists.
    val onCategorySelected = categorySelectedHandler(
        onCategorySelectedGate,
        allChannelsOrdered,
        channels,
        coroutineScope,
        selectedCategory,
        categoryFocusTransitionInProgress,
        categoryFocusTransitionSafetyJob,
        previewChannel,
        pendingFocusJob,
        visibleChannels,
        channelListState,
        focusRequesters,
    )
    // Returns a row renderer that is called below with the item scope and the index; it receives
    // both the visible list and the shared focus state.
    val rowContent = ItemsIndexedContent(
        items = visibleChannels,
        focusRequesters = focusRequesters,
        programmesByChannelUrl = programmesByChannelUrl,
        favoriteUrls = favoriteUrls,
        selectedChannelUrl = selectedChannelUrl,
        visibleChannels = visibleChannels,
        channelListState = channelListState,
        coroutineScope = coroutineScope,
        isContentLocked = isContentLocked,
        onCategorySelectedGate = onCategorySelectedGate,
        onChannelSelected = onChannelSelected,
        onToggleFavorite = onToggleFavorite,
        previewChannel = previewChannel,
        previewFocusRequester = previewFocusRequester,
        focusCategoryRequestId = focusCategoryRequestId,
        pendingFocusJob = pendingFocusJob,
        realFocusedUrl = realFocusedUrl,
    )

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CategoryColumn(
            categories = categories,
            selectedCategory = selectedCategory.value,
            onCategorySelected = onCategorySelected,
            width = CATEGORY_COLUMN_WIDTH,
            onCategoryExit = onNavigateLeftToRail,
            onMoveFocusToListRequested = {
                coroutineScope.launch {
                    // The suspending focus helper runs in the remembered scope, since the key
                    // callback itself cannot suspend.
                    focusRightNavigationTarget(visibleChannels, channelListState, focusRequesters, realFocusedUrl, previewChannel)
                }
            },
            focusSelectedCategoryRequestId = focusCategoryRequestId.value,
            categoryLabel = categoryLabelFor,
        )

        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            PlayerAppSearchBar(
                searchQuery.value,
                { searchQuery.value = it },
                {
                    // Submitting copies the typed text and bumps the focus request, so submitting
                    // identical text still restarts the focus effect even though the search does
                    // not rerun.
                    submittedSearchQuery.value = searchQuery.value
                    searchFocusRequestId.value = searchFocusRequestId.value + 1
                },
                "Digite e toque na lupa para pesquisar um canal",
                "Buscar um canal",
                "Buscar canal",
                "channel_search",
            )
            // The badge marks that search results are shown instead of the tab's channels.
            if (submittedSearchQuery.value.isNotBlank()) {
                FilteredBadge(submittedSearchQuery.value, Modifier.padding(top = 4.dp))
            }
            if (showAllChannelsLoading) {
                Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Carregando os canais...",
                        modifier = Modifier.testTag("all_channels_loading_state"),
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                }
            }
            // While a search runs, or when it found nothing, the status message replaces the list,
            // so no channel rows exist at that time.
            if (submittedSearchQuery.value.isNotBlank() && (searchInProgress || visibleChannels.isEmpty())) {
                SearchStatusMessage(searchInProgress, submittedSearchQuery.value, "channel_search")
            } else {
                Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().testTag("channel_list"),
                        state = channelListState,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // Keys join index and URL, so index 3 with URL u gives "3_u"; a URL that
                        // appears twice stays unique, but a row that moves gets a new key.
                        items(
                            count = visibleChannels.size,
                            key = { index -> index.toString() + "_" + visibleChannels[index].url },
                        ) { index ->
                            val channel = visibleChannels[index]
                            // Programmes are requested per row as it is composed, so rows mostly
                            // ask as they scroll into view, and a reused slot asks again when its
                            // URL changes.
                            LaunchedEffect(channel.url) { onLoadProgrammes(channel) }
                            rowContent(this, index)
                        }
                    }
                    // Drawn over the right edge of the list inside the Box.
                    LazyListScrollIndicator(
                        channelListState,
                        Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .width(6.dp)
                            .padding(vertical = 4.dp),
                    )
                }
            }
        }

        Column(modifier = Modifier.width(previewPanelWidth.dp).fillMaxHeight()) {
            val channel = previewChannel.value
            // PreviewPanelContent returns a composable that is invoked at once with the trailing
            // (); the surface is passed only while a preview player exists.
            PreviewPanelContent(
                focusRequester = previewFocusRequester,
                onNavigateLeft = {
                    coroutineScope.launch {
                        // Left from the preview goes back to the row of the channel being
                        // previewed.
                        focusChannelRow(visibleChannels, channelListState, focusRequesters, previewChannel.value?.url)
                    }
                },
                onPanelActivated = {
                    if (previewFailed) {
                        // When the preview has failed, activating the panel retries the latest
                        // player; otherwise it opens the previewed channel.
                        currentPreviewPlayer.value?.retry()
                    } else {
                        previewChannel.value?.let(onChannelSelected)
                    }
                },
                isPreviewFocused = isPreviewFocused,
                previewSurface = previewSurface.takeIf { previewPlayer != null },
                previewFailed = previewFailed,
                channel = channel,
                previewUnavailable = currentPreviewPlayer.value?.unavailable == true,
            )()
            if (channel != null) {
                Text(
                    text = channel.name,
                    modifier = Modifier.padding(top = 8.dp).testTag("preview_channel_name"),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The current time is read at composition, so this line changes only when the
                // panel recomposes, not on a timer.
                val now = programmesByChannelUrl[channel.url].orEmpty()
                    .currentProgrammeFor(channel.url, System.currentTimeMillis())
                if (now != null) {
                    // A null time range is dropped; otherwise the range and the title are joined
                    // with two spaces.
                    Text(
                        text = listOfNotNull(formatProgrammeTimeRange(now), now.title).joinToString("  "),
                        modifier = Modifier.testTag("preview_programme"),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
