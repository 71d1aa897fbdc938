/*
 * Renders one row of the episode list inside a lazy list item and wires its focus and D-pad keys.
 * invoke fetches or creates a focus flag and a FocusRequester for the episode's mediaId in shared
 * maps, so other rows' key handlers can reach this row by mediaId. Down and Up scroll the shared
 * LazyListState, wait briefly, then ask the target row's requester for focus. That job is kept in
 * pendingEpisodeFocusJob so a newer press cancels an older pending move. Left, and Up on the first
 * row, send focus to the selected season in the sidebar.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each item in the episode list: EpisodeRow with keyboard navigation.
 * Key handler: Down → next episode (cyclic), Up → previous episode or season sidebar, Left → season sidebar, Right → consume.
 */
internal class EpisodeItemContent(
    private val items: List<Episode>,
    private val episodeFocusedStates: MutableMap<String, MutableState<Boolean>>,
    private val statusByMediaId: Map<String, PlaybackProgressEntity>,
    private val onEpisodeSelected: (Episode) -> Unit,
    private val episodeFocusRequesters: MutableMap<String, FocusRequester>,
    private val episodeCoroutineScope: CoroutineScope,
    private val selectedSeasonFocusRequester: FocusRequester,
    private val episodes: List<Episode>,
    private val episodeListState: LazyListState,
    private val pendingEpisodeFocusJob: MutableState<Job?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // getOrPut returns the existing flag for this mediaId when there is one, so focus state
        // follows the episode rather than its position.
        val episodeFocused = episodeFocusedStates.getOrPut(episode.mediaId) { mutableStateOf(false) }
        val status = statusByMediaId[episode.mediaId]
        // Remembered on the callback and the episode, so the row gets a new click lambda only when
        // one of them changes.
        val playCallback = remember(onEpisodeSelected, episode) { { onEpisodeSelected(episode) } }
        val episodeFocusRequester = episodeFocusRequesters.getOrPut(episode.mediaId) { FocusRequester() }
        // index is a key because the handler computes neighbours from it. pendingEpisodeFocusJob
        // is not a key, since its value is read each time a key fires.
        val keyHandler = remember(episodeCoroutineScope, index, selectedSeasonFocusRequester, episodes, episodeFocusRequesters, episodeListState) {
            { event: KeyEvent ->
                // Only the press moves focus; the release of the same key is left alone.
                if (event.type != KeyEventType.KeyDown) false
                else when (event.key) {
                    // Consuming the event keeps focus in the list.
                    Key.DirectionRight -> {
                        // Destra: consuma così il focus resta nella lista
                        true
                    }
                    Key.DirectionLeft -> {
                        // Any exception from requestFocus is ignored, and the key is still
                        // consumed.
                        try { selectedSeasonFocusRequester.requestFocus() } catch (_: Exception) {}
                        true
                    }
                    Key.DirectionDown -> {
                        // Wraps around at the end: with 5 episodes, index 4 gives nextIndex 0.
                        val nextIndex = if (index + 1 < episodes.size) index + 1 else 0
                        // Cancelling first means rapid presses leave only the latest
                        // scroll-and-focus job running.
                        pendingEpisodeFocusJob.value?.cancel()
                        pendingEpisodeFocusJob.value = episodeCoroutineScope.launch {
                            // The target row is scrolled into view before focus is requested, so
                            // its requester can be attached when requestFocus runs.
                            episodeListState.animateScrollToItem(nextIndex)
                            delay(200)
                            // getOrNull skips the focus step if the list has shrunk since launch.
                            episodes.getOrNull(nextIndex)?.mediaId?.let { mediaId ->
                                try { episodeFocusRequesters[mediaId]?.requestFocus() } catch (_: Exception) {}
                            }
                        }
                        true
                    }
                    Key.DirectionUp -> {
                        // Unlike Down, Up does not wrap: the first row hands focus to the season
                        // sidebar.
                        if (index == 0) {
                            try { selectedSeasonFocusRequester.requestFocus() } catch (_: Exception) {}
                        } else {
                            // For example, index 3 scrolls to and focuses row 2.
                            val prevIndex = index - 1
                            pendingEpisodeFocusJob.value?.cancel()
                            pendingEpisodeFocusJob.value = episodeCoroutineScope.launch {
                                episodeListState.animateScrollToItem(prevIndex)
                                delay(200)
                                episodes.getOrNull(prevIndex)?.mediaId?.let { mediaId ->
                                    try { episodeFocusRequesters[mediaId]?.requestFocus() } catch (_: Exception) {}
                                }
                            }
                        }
                        // Both Up branches consume the key, so the list's default focus search
                        // never runs.
                        true
                    }
                    else -> false
                }
            }
        }
        // The focus callback writes into the shared flag for this mediaId, and it is remembered on
        // that flag.
        EpisodeRow(
            episode = episode,
            entity = status,
            onClick = playCallback,
            modifier = Modifier
                .focusRequester(episodeFocusRequester)
                .onPreviewKeyEvent(keyHandler),
            onFocusChange = remember(episodeFocused) { { focused: Boolean -> episodeFocused.value = focused } },
        )
    }
}
