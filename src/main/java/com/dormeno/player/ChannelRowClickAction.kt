package com.dormeno.player

import androidx.compose.runtime.State

// Click handler for a channel row; reads the latest state values when invoked.
internal class ChannelRowClickAction(
    private val latestIsSelected: State<Boolean>,
    private val latestOnSelected: State<() -> Unit>,
    private val latestHasPreviewPanel: State<Boolean>,
    private val latestOnPreviewRequested: State<() -> Unit>,
) : () -> Unit {
    /**
     * Values are read from State at click time, so a long-lived instance still uses the newest
     * selection and callbacks.
     */
    override fun invoke() {
        handleChannelRowClick(
            latestIsSelected = latestIsSelected,
            latestOnSelected = latestOnSelected,
            latestHasPreviewPanel = latestHasPreviewPanel,
            latestOnPreviewRequested = latestOnPreviewRequested,
        )
    }
}
