/*
 * Renders one season pill per list index and marks it selected when its season matches the shared
 * selected-season state. A click action built from SeasonSelectAction is remembered per season and
 * state pair, so a click writes those shared states. The selected pill is the one that takes the
 * season focus requester.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class SeasonPillContent(
    private val items: List<Int>,
    private val userInteracted: MutableState<Boolean>,
    private val selectedSeason: MutableState<Int>,
    private val selectedSeasonFocusRequester: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val season = items[index]
        val selected = season == selectedSeason.value
        // The keys include the season, so a reused slot that shows another season gets a new
        // action instead of keeping the old one.
        val onClick = remember(userInteracted, selectedSeason, season) {
            SeasonSelectAction(
                season = season,
                userInteracted = userInteracted,
                selectedSeason = selectedSeason,
            )
        }
        // Only the selected season's pill carries the shared focus requester.
        SeasonPill(
            season,
            selected,
            onClick,
            if (season == selectedSeason.value) {
                Modifier.focusRequester(selectedSeasonFocusRequester)
            } else {
                Modifier
            },
        )
    }
}
