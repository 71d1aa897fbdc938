/*
 * Handles a key event for the episode at a fixed list position, moving focus one episode up or
 * down on arrow presses. Going up from the first episode sends focus back to the selected season
 * in a coroutine, while moves inside the list go through moveFocusToEpisode with the shared
 * requesters, pending job state and list state.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private class EpisodeKeyHandler(
    private val index: Int,
    private val episodeCoroutineScope: CoroutineScope,
    private val episodes: List<Episode>,
    private val selectedSeasonFocusRequester: FocusRequester,
    private val episodeFocusRequesters: MutableMap<String, FocusRequester>,
    private val pendingEpisodeFocusJob: MutableState<Job?>,
    private val episodeListState: LazyListState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types are left unhandled, so each press moves focus only once.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }

        // Down gives +1 and up gives -1; any other key returns false so other handlers can use it.
        val direction = when (event.key) {
            Key.DirectionDown -> 1
            Key.DirectionUp -> -1
            else -> return false
        }

        val targetIndex = index + direction
        // Moving up from the first episode hands focus back to the selected season.
        if (targetIndex < 0) {
            episodeCoroutineScope.launch {
                selectedSeasonFocusRequester.requestFocusWithRetry()
            }
            return true
        }

        // Going down from the last episode is still consumed without moving; for example, index 4
        // of 5 episodes gives target 5.
        if (targetIndex !in episodes.indices) {
            return true
        }

        moveFocusToEpisode(
            episodes,
            episodeFocusRequesters,
            episodeCoroutineScope,
            pendingEpisodeFocusJob,
            episodeListState,
            targetIndex,
            direction,
        )
        return true
    }
}
