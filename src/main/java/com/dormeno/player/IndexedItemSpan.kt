/*
 * Adapts a span function that takes the item itself to the grid's index-based span callback by
 * looking up items[index] on each call.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, VodItem) -> GridItemSpan,
    private val items: List<VodItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
