/*
 * Draws a series detail screen and moves focus between episode rows. SeriesDetailContent takes the
 * screen's state holders and callbacks and lays out a poster and info block, then a row of season
 * pills, then the selected season's episode list. moveFocusToEpisode first tries to focus the
 * target episode directly. If the row is not yet composed, it starts focusEpisodeByStep, which
 * scrolls and retries frame by frame. Only one focus job is kept at a time, in
 * pendingEpisodeFocusJobState, so a new move cancels the one still running.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds every state object and callback the screen needs, so Content reads and writes shared state
 * such as the selected season, focus flags and focus requesters without owning any of it.
 */
private class SeriesDetailContent(
    private val show: SeriesShow,
    private val selectedSeasonState: MutableState<Int>,
    private val userInteractedState: MutableState<Boolean>,
    private val selectedSeasonFocusRequester: FocusRequester,
    private val episodeListState: LazyListState,
    private val episodeFocusedStates: MutableMap<String, MutableState<Boolean>>,
    private val statusByMediaId: Map<String, PlaybackProgressEntity>,
    private val onEpisodeSelected: (Episode) -> Unit,
    private val episodeFocusRequesters: MutableMap<String, FocusRequester>,
    private val episodeCoroutineScope: CoroutineScope,
    private val hasResume: Boolean,
    private val resumeStatus: PlaybackProgressEntity?,
    private val initialEpisodeState: MutableState<Episode>,
    private val continueButtonFocusRequester: FocusRequester,
    private val continueButtonFocusedState: MutableState<Boolean>,
    private val isFavorite: Boolean,
    private val onToggleFavorite: () -> Unit,
    private val trailerUrlState: MutableState<String?>,
    private val onWatchTrailer: (String) -> Unit,
    private val synopsisState: MutableState<String?>,
    private val pendingEpisodeFocusJobState: MutableState<Job?>,
) {
    /**
     * Builds the layout from the constraints of the enclosing BoxWithConstraints, so size changes
     * switch between compact and full layouts on recomposition.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Either bound makes the layout compact; for example, a height of 400dp is compact
        // whatever the width.
        val isCompact = maxWidth < COMPACT_WIDTH_BREAKPOINT || maxHeight < 480.dp
        val scrollState = rememberScrollState()
        // A LazyColumn inside a verticalScroll needs a bounded height, so the compact episode list
        // is capped at this value; a 400dp box gives 220dp.
        val episodeListMaxHeight = maxHeight * 0.55f

        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (isCompact) Modifier.verticalScroll(scrollState) else Modifier)
                .padding(24.dp)
                .testTag("series_detail_scroll_container"),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // At a fixed 220dp height, the 2:3 ratio gives a width of about 146.7dp.
                Column(
                    modifier = Modifier
                        .height(220.dp)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surface),
                ) {
                    // With no logoUrl, the surface-colored box stays as an empty placeholder of
                    // the same size.
                    if (show.logoUrl != null) {
                        AsyncImage(
                            model = show.logoUrl,
                            contentDescription = show.title,
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("series_detail_poster"),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }

                Column(modifier = Modifier.weight(1f).padding(top = 8.dp)) {
                    Text(
                        text = show.title,
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.testTag("series_detail_title"),
                    )
                    Text(
                        text = show.category,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.padding(top = 4.dp),
                    )

                    Row(
                        modifier = Modifier.padding(top = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // When hasResume is true, resumeStatus must not be null, or the label's
                        // non-null assertion throws during composition.
                        if (hasResume) {
                            val initialEpisode = initialEpisodeState.value
                            ContinueButton(
                                label = "Continuar - Ep ${initialEpisode.episodeNumber} (${formatResumeMinutes(resumeStatus!!.positionMs)})",
                                onClick = { onEpisodeSelected(initialEpisodeState.value) },
                                modifier = Modifier.focusRequester(continueButtonFocusRequester),
                                onFocusChange = { continueButtonFocusedState.value = it },
                            )
                        }
                        DetailIconButton(
                            icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = if (isFavorite) "Remover dos favoritos" else "Favoritar",
                            testTag = "series_detail_favorite_button",
                            onClick = onToggleFavorite,
                        )
                    }

                    // Copying the state value into a local lets the null check smart-cast it and
                    // gives the click lambda a fixed non-null URL.
                    val trailerUrl = trailerUrlState.value
                    if (trailerUrl != null) {
                        TrailerButton(
                            onClick = { onWatchTrailer(trailerUrl) },
                            testTag = "series_detail_trailer_button",
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }

                    // Read once so the null check and the Text use the same value.
                    val synopsis = synopsisState.value
                    if (synopsis != null) {
                        Text(
                            text = synopsis,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onBackground,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .fillMaxWidth()
                                .testTag("series_detail_synopsis"),
                        )
                    }
                }
            }

            // Pills follow the iteration order of the seasons map's keys, which are unique, so
            // each is a valid lazy key.
            val seasonList = show.seasons.keys.toList()
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp)
                    .testTag("series_detail_season_list"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // SeasonPillContent is built for each pill and then invoked with the item scope
                // and index; it shares selectedSeasonState and the focus requester, so selecting a
                // pill recomposes the episode list below.
                items(seasonList.size, key = { seasonList[it] }) { index ->
                    SeasonPillContent(
                        items = seasonList,
                        userInteracted = userInteractedState,
                        selectedSeason = selectedSeasonState,
                        selectedSeasonFocusRequester = selectedSeasonFocusRequester,
                    )(this, index)
                }
            }

            val currentSeason = selectedSeasonState.value
            // A selected season that is not in the map gives an empty episode list instead of
            // failing.
            val currentEpisodes = show.seasons[currentSeason] ?: emptyList()

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (isCompact) Modifier.heightIn(max = episodeListMaxHeight)
                        else Modifier.weight(1f),
                    )
                    .padding(top = 12.dp)
                    .testTag("series_detail_episode_list"),
                state = episodeListState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // mediaId must be unique within a season, since Compose lazy lists reject
                // duplicate keys.
                itemsIndexed(currentEpisodes, key = { _, episode -> episode.mediaId }) { index, _ ->
                    EpisodeItemContent(
                        items = currentEpisodes,
                        episodeFocusedStates = episodeFocusedStates,
                        statusByMediaId = statusByMediaId,
                        onEpisodeSelected = onEpisodeSelected,
                        episodeFocusRequesters = episodeFocusRequesters,
                        episodeCoroutineScope = episodeCoroutineScope,
                        selectedSeasonFocusRequester = selectedSeasonFocusRequester,
                        episodes = currentEpisodes,
                        episodeListState = episodeListState,
                        pendingEpisodeFocusJob = pendingEpisodeFocusJobState,
                    )(this, index)
                }
            }

        }
    }
}

/**
 * Retry loop used when the target row has not been composed yet: on each frame it tries to focus
 * the row, and if that fails it scrolls one row further in the step direction, giving up silently
 * after 30 frames.
 */
private suspend fun focusEpisodeByStep(
    episodeList: List<Episode>,
    episodeFocusRequesters: Map<String, FocusRequester>,
    episodeListState: LazyListState,
    targetIndex: Int,
    step: Int,
) {
    // An index outside the list ends the search at once.
    val targetId = episodeList.getOrNull(targetIndex)?.mediaId ?: return
    repeat(30) {
        // The requester is looked up again on each pass, since the map can change between frames.
        val requester = episodeFocusRequesters[targetId]
        if (requester != null) {
            try {
                // Focus is requested first; scrolling happens only once focus is accepted.
                requester.requestFocus()
                episodeListState.ensureIndexFullyVisible(
                    index = targetIndex,
                    direction = step,
                )
                // Returning here ends the loop once the row is focused and fully in view.
                return
            } catch (_: IllegalStateException) {
                // Item still not attached to composition; continue with step scroll.
            }
        }

        // The last visible row's size in pixels sets the scroll step; for example, 120px with step
        // -1 gives scrollBy(-120f), one row up.
        val lastVisibleItemSize = episodeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.size?.toFloat() ?: 0f
        // With no visible rows, nothing is scrolled, but the loop still waits a frame before
        // retrying.
        if (lastVisibleItemSize > 0f) {
            episodeListState.scrollBy(lastVisibleItemSize * step)
        }
        // Waiting one frame lets the scroll lay out and compose new rows before the next focus
        // attempt.
        withFrameNanos { }
    }
}

/**
 * Moves focus to the episode at targetIndex. direction is the sign of travel (+1 down, -1 up) and
 * tells both scrolling helpers which way to move.
 */
internal fun moveFocusToEpisode(
    episodeList: List<Episode>,
    episodeFocusRequesters: MutableMap<String, FocusRequester>,
    episodeCoroutineScope: CoroutineScope,
    pendingEpisodeFocusJobState: MutableState<Job?>,
    episodeListState: LazyListState,
    targetIndex: Int,
    direction: Int,
) {
    val targetId = episodeList.getOrNull(targetIndex)?.mediaId ?: return
    // getOrPut makes sure the map holds a requester for the target, so the retry loop has one to
    // look up.
    val requester = episodeFocusRequesters.getOrPut(targetId) { FocusRequester() }
    // Cancelling the previous job stops an older focus attempt from scrolling the list away from
    // this target on fast repeated key presses.
    pendingEpisodeFocusJobState.value?.cancel()
    pendingEpisodeFocusJobState.value = null

    try {
        // requestFocus throws IllegalStateException when the requester is not attached to a
        // composed node, which selects the retry path below.
        requester.requestFocus()
        // The scroll runs as a coroutine and is stored as the pending job, so a later move can
        // cancel it.
        pendingEpisodeFocusJobState.value =
            episodeCoroutineScope.launch {
                episodeListState.ensureIndexFullyVisible(
                    index = targetIndex,
                    direction = direction,
                )
            }
    } catch (_: IllegalStateException) {
        // Focus requested before composition attached the item. Retry after list positions to it.
        pendingEpisodeFocusJobState.value =
            episodeCoroutineScope.launch {
                // The retry is stored as the pending job as well, so a newer move cancels it
                // before it steals focus.
                focusEpisodeByStep(
                    episodeList = episodeList,
                    episodeFocusRequesters = episodeFocusRequesters,
                    episodeListState = episodeListState,
                    targetIndex = targetIndex,
                    step = direction,
                )
            }
    }
}
