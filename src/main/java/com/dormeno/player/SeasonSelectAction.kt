/*
 * When invoked, it records that the user has interacted and makes this action's season the
 * selected one.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState

internal class SeasonSelectAction(
    private val season: Int,
    private val userInteracted: MutableState<Boolean>,
    private val selectedSeason: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        userInteracted.value = true
        selectedSeason.value = season
    }
}
