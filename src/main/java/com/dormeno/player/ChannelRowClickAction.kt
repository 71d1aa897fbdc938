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

/**
 * With a preview panel, a click on a row that is not the selected one asks for its preview; a
 * click on the selected row, or any click without a panel, selects the channel.
 */
internal fun handleChannelRowClick(
    latestIsSelected: State<Boolean>,
    latestOnSelected: State<() -> Unit>,
    latestHasPreviewPanel: State<Boolean>,
    latestOnPreviewRequested: State<() -> Unit>,
) {
    if (latestHasPreviewPanel.value && !latestIsSelected.value) {
        latestOnPreviewRequested.value()
    } else {
        latestOnSelected.value()
    }
}
