package com.dormeno.player

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.dormeno.data.PlaylistSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state accessors and a focus-change handler used by the change-playlist screen
// and its playlist option row.
private fun isOptionFocused(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun setOptionFocused(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }

private fun onPlaylistOptionFocusChanged(
    scope: CoroutineScope,
    focusFlag: MutableState<Boolean>,
    expanded: Boolean,
    scrollState: ScrollState?,
    requester: BringIntoViewRequester,
    focusState: FocusState,
) {
    // The flag is written before the focus check so that losing focus clears it too.
    setOptionFocused(focusFlag, focusState.isFocused)
    if (focusState.isFocused) {
        // Keep the newly focused option visible on screen.
        scope.launch {
            // Both scroll calls suspend, so they run in the launched coroutine and not in the
            // focus callback itself.
            if (expanded) {
                // When expanded, the list returns to the top instead of bringing this option into
                // view. A null scroll state means nothing scrolls.
                scrollState?.animateScrollTo(0)
            } else {
                requester.bringIntoView()
            }
        }
    }
}

private fun setPlaylistsState(
    state: MutableState<List<PlaylistSummary>>,
    value: List<PlaylistSummary>,
) {
    state.value = value
}

private fun setSearchText(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setFilterText(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setNewPlaylistName(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setPlaylistTitle(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setPlaylistDescription(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setSelectedPlaylist(
    state: MutableState<PlaylistSummary?>,
    value: PlaylistSummary?,
) {
    state.value = value
}
