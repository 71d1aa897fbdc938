package com.dormeno.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow of the upstream values that are true.
class FilteredFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps its own collector, so concurrent collectors filter
        // independently.
        upstream.collect(FilteredCollector(collector))
    }
}
