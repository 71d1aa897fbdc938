/*
 * Brings an option row into view. The first row resets the whole screen's scroll to the top, and
 * every other row asks its own requester instead.
 */
package com.dormeno.player

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
suspend fun scrollOptionRowIntoView(
    isFirst: Boolean,
    mainScrollState: ScrollState,
    bringIntoViewRequester: BringIntoViewRequester
) {
    if (isFirst) {
        // La prima riga riporta lo scroll della schermata in cima.
        mainScrollState.scrollTo(0)
    } else {
        bringIntoViewRequester.bringIntoView()
    }
}
