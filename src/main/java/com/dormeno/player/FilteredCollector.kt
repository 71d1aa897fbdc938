package com.dormeno.player

import kotlinx.coroutines.flow.FlowCollector

// Forwards only true values to the downstream collector.
class FilteredCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are dropped, so downstream only ever receives true.
        if (value) collector.emit(value)
    }
}
