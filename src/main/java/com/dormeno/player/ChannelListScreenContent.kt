/*
 * Renders the channel list screen body and picks one of two layouts by comparing the width the
 * enclosing BoxWithConstraints allows against COMPACT_WIDTH_BREAKPOINT. All state is hoisted: the
 * caller owns the MutableState values for the typed and submitted search text, the focus request
 * counter, the selected category and the preview channel, and this composable only reads or writes
 * them. In the compact layout, submitting a search copies the typed text into the submitted query
 * and bumps a counter. A LaunchedEffect compares that counter with a locally remembered one, so
 * focus moves to the first result once per submission. The wide layout hands every input to
 * ChannelListContent. While the initial category is settling, either layout's list area is
 * replaced by a loading state.
 */
package com.dormeno.player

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel

/**
 * Body of the channel list screen: a compact single-column layout below the width breakpoint,
 * otherwise the wide layout with the preview panel.
 */
@Composable
internal fun BoxWithConstraintsScope.ChannelListScreenContent(
    searchInProgress: Boolean,
    visibleChannels: List<Channel>,
    searchQuery: MutableState<String>,
    submittedSearchQuery: MutableState<String>,
    searchFocusRequestId: MutableState<Int>,
    settlingInitialCategory: MutableState<Boolean>,
    showAllChannelsLoading: Boolean,
    categories: List<String>,
    categoryLabelFor: (String) -> String,
    onCategorySelectedGate: (String, () -> Unit) -> Unit,
    selectedCategory: MutableState<String>,
    programmesByChannelUrl: Map<String, List<Programme>>,
    favoriteUrls: Set<String>,
    selectedChannelUrl: String,
    onChannelSelected: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    previewPanelWidth: Float,
    channelsInTab: List<Channel>,
    previewChannel: MutableState<Channel?>,
    previewPlayer: ChannelPreviewPlayer?,
    previewSurface: @Composable (Modifier) -> Unit,
    previewFailed: Boolean,
    currentPreviewPlayer: State<ChannelPreviewPlayer?>,
    allChannelsOrdered: List<Channel>,
    channels: List<Channel>,
    onNavigateLeftToRail: () -> Unit,
    isContentLocked: (Channel) -> Boolean,
    onLoadProgrammes: (Channel) -> Unit,
) {
    // maxWidth comes from the BoxWithConstraintsScope receiver, so the choice follows the
    // constraints the caller's BoxWithConstraints gives, not the screen size. It is re-evaluated
    // whenever those constraints change.
    val isCompact = maxWidth < COMPACT_WIDTH_BREAKPOINT

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 3.dp, vertical = 6.dp),
    ) {
        // Only the compact layout draws the title and search bar here. The wide layout gets
        // searchQuery and searchFocusRequestId passed on to ChannelListContent instead.
        if (isCompact) {
            Text(
                text = "PlayerApp",
                modifier = Modifier.testTag("screen_title"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            PlayerAppSearchBar(
                searchQuery.value,
                { searchQuery.value = it },
                {
                    // The query is copied before the counter is bumped, so the effect keyed on the
                    // counter already sees the new submitted text. Bumping even when the text is
                    // unchanged restarts the effect, so repeating the same search moves focus
                    // again. Example: the counter goes from 3 to 4 while the handled id is 3, so
                    // focus moves once.
                    submittedSearchQuery.value = searchQuery.value
                    searchFocusRequestId.value = searchFocusRequestId.value + 1
                },
                "Digite e toque na lupa para pesquisar um canal",
                "Buscar um canal",
                "Buscar canal",
                "channel_search",
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // This check comes before the layout split, so it replaces the list area in both layouts.
        // In the compact layout the title and search bar stay above it, and weight(1f) fills the
        // space below them.
        if (settlingInitialCategory.value) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("channels_loading_state"),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Carregando os canais...",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else if (isCompact) {
            // These are remembered inside the compact branch. When the branch leaves composition,
            // for example on a switch to the wide layout or back to the settling state, they are
            // dropped and both scroll positions reset.
            val firstChannelFocusRequester = remember { FocusRequester() }
            val categoryListState = rememberLazyListState()
            val channelListState = rememberLazyListState()
            // This starts at 0 and lives only while this branch is composed. If the branch is
            // re-entered with a nonzero request id and a non-blank submitted query, the focus move
            // runs again for the same request.
            var handledSearchFocusRequestId by remember { mutableStateOf(0) }

            // After a submitted search finishes with results, move focus to the first channel once per request.
            LaunchedEffect(searchFocusRequestId.value, searchInProgress, visibleChannels.isNotEmpty()) {
                // The key uses visibleChannels.isNotEmpty() rather than the list itself. The
                // effect therefore restarts only when results appear or vanish, not on every
                // change to the list's contents.
                val requestId = searchFocusRequestId.value
                if (requestId != handledSearchFocusRequestId &&
                    !searchInProgress &&
                    visibleChannels.isNotEmpty() &&
                    submittedSearchQuery.value.isNotBlank()
                ) {
                    // The id is recorded before the suspending calls. If a key change cancels the
                    // effect mid-scroll, the request still counts as handled and is not retried.
                    handledSearchFocusRequestId = requestId
                    // The effect's conditions match the ones that show the channel list below. The
                    // list may be scrolled away from the first row, so it is brought back first.
                    channelListState.scrollToItem(0)
                    // Only the row at index 0 carries this requester (see its modifier below), so
                    // focus can target it only after the scroll to item 0 has brought that row
                    // into composition.
                    firstChannelFocusRequester.requestFocusWithRetry()
                }
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = 10.dp),
            ) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp)
                            .testTag("category_list"),
                        state = categoryListState,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Lazy list keys must be unique, so categories must not contain
                        // duplicates. A click goes through onCategorySelectedGate with the
                        // category and a callback. selectedCategory changes only if the gate calls
                        // that callback.
                        items(categories, key = { it }) { category ->
                            FilterChip(
                                selected = category == selectedCategory.value,
                                onClick = {
                                    onCategorySelectedGate(category) { selectedCategory.value = category }
                                },
                                label = { Text(text = categoryLabelFor(category)) },
                            )
                        }
                    }
                    // The indicator shares the row's scroll state and is overlaid at the bottom of
                    // the Box. Its 6.dp height matches the row's 6.dp bottom padding, so it sits
                    // in that gap instead of over the chips.
                    LazyListScrollIndicator(
                        categoryListState,
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(6.dp)
                            .padding(horizontal = 4.dp),
                        ScrollIndicatorOrientation.Horizontal,
                    )
                }

                // This is a small inline spinner above the list, which stays usable. The settling
                // state, by contrast, replaces the list entirely.
                if (showAllChannelsLoading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Carregando os canais...",
                            modifier = Modifier.testTag("all_channels_loading_state"),
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                    }
                }

                // The list is replaced only when a search was submitted and is still running or
                // found nothing. Example: submitted "news", not in progress, no results, so the
                // status message shows. With a blank submitted query and no channels, an empty
                // LazyColumn shows instead.
                if (submittedSearchQuery.value.isNotBlank() && (searchInProgress || visibleChannels.isEmpty())) {
                    SearchStatusMessage(
                        searchInProgress,
                        submittedSearchQuery.value,
                        "channel_search",
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                    ) {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("channel_list"),
                            state = channelListState,
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            // The index is part of the key, so a URL appearing twice still gets
                            // distinct keys. The trade-off is that inserting or removing rows
                            // shifts the keys of every row after that point.
                            itemsIndexed(
                                visibleChannels,
                                key = { index, channel -> index.toString() + "_" + channel.url },
                            ) { index, channel ->
                                // A row asks for its programme guide once it is on screen.
                                LaunchedEffect(channel.url) { onLoadProgrammes(channel) }
                                // A channel with no entry in programmesByChannelUrl gets an empty
                                // list, so it renders before its guide loads through
                                // onLoadProgrammes.
                                ChannelListItem(
                                    channel = channel,
                                    programmes = programmesByChannelUrl[channel.url].orEmpty(),
                                    isFavorite = channel.url in favoriteUrls,
                                    isSelected = channel.url == selectedChannelUrl,
                                    onClick = { onChannelSelected(channel) },
                                    onToggleFavorite = { onToggleFavorite(channel) },
                                    modifier = if (index == 0) {
                                        Modifier.focusRequester(firstChannelFocusRequester)
                                    } else {
                                        Modifier
                                    },
                                )
                            }
                        }
                        // With no orientation argument, the indicator uses its default. It is
                        // placed as a thin vertical bar on the right edge, sharing
                        // channelListState.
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
        } else {
            // The inner BoxWithConstraints measures the space left after weight and padding, so
            // ChannelListContent sizes itself from that area rather than from the whole screen.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = 2.dp),
            ) {
                // Only the wide layout receives the preview panel inputs and isContentLocked; the
                // compact branch above never reads them.
                ChannelListContent(
                    previewPanelWidth = previewPanelWidth,
                    visibleChannels = visibleChannels,
                    selectedChannelUrl = selectedChannelUrl,
                    channelsInTab = channelsInTab,
                    searchInProgress = searchInProgress,
                    previewChannel = previewChannel,
                    submittedSearchQuery = submittedSearchQuery,
                    selectedCategory = selectedCategory,
                    previewPlayer = previewPlayer,
                    previewSurface = previewSurface,
                    previewFailed = previewFailed,
                    onChannelSelected = onChannelSelected,
                    currentPreviewPlayer = currentPreviewPlayer,
                    searchQuery = searchQuery,
                    searchFocusRequestId = searchFocusRequestId,
                    categories = categories,
                    onCategorySelectedGate = onCategorySelectedGate,
                    allChannelsOrdered = allChannelsOrdered,
                    channels = channels,
                    onNavigateLeftToRail = onNavigateLeftToRail,
                    categoryLabelFor = categoryLabelFor,
                    showAllChannelsLoading = showAllChannelsLoading,
                    programmesByChannelUrl = programmesByChannelUrl,
                    favoriteUrls = favoriteUrls,
                    isContentLocked = isContentLocked,
                    onToggleFavorite = onToggleFavorite,
                    onLoadProgrammes = onLoadProgrammes,
                )
            }
        }
    }
}
