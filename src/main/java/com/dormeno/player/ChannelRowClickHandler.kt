/*
 * Adapts four Compose State holders into a no-argument click callback that reads nothing itself
 * and forwards them to handleChannelRowClick on each invocation.
 */
package com.dormeno.player

import androidx.compose.runtime.State

internal class ChannelRowClickHandler(
    private val isSelected: State<Boolean>,
    private val onSelected: State<() -> Unit>,
    private val hasPreviewPanel: State<Boolean>,
    private val onPreviewRequested: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        handleChannelRowClick(isSelected, onSelected, hasPreviewPanel, onPreviewRequested)
    }
}
