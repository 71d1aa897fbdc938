/*
 * Renders one shelf row in four steps: it wraps the item's remove callback so the row index is
 * recorded first, attaches focus requesters, installs a vertical key handler, and then draws the
 * row with ContinueRow. Requesters are kept in the shared focusRequesters map keyed by index,
 * which that key handler reads to move focus between rows.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class MediaShelfItemContent(
    private val items: List<ContinueItem>,
    private val testTagPrefix: String,
    private val firstItemFocusRequester: FocusRequester,
    private val focusRequesters: MutableMap<Int, FocusRequester>,
    private val coroutineScope: CoroutineScope,
    private val inlinedItems: List<ContinueItem>,
    private val listState: LazyListState,
    private val pendingRemovalFocusIndex: MutableState<Int?>,
    private val tabFocusRequester: FocusRequester,
    private val pendingFocusJob: MutableState<Job?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // Only onRemove is replaced, and remember keyed on index and item keeps the same action
        // across recompositions until either key changes.
        val itemWithClear = item.copy(
            onRemove = remember(index, item) {
                ContinueRemoveAction(index, item, pendingRemovalFocusIndex)
            }
        )
        val isFirstItem = index == 0
        // Row 0 also gets the shelf-level first-item requester, so code outside the row can focus
        // it, while other rows add nothing here.
        val baseModifier = Modifier.then(if (isFirstItem) Modifier.focusRequester(firstItemFocusRequester) else Modifier)
        // getOrPut creates one requester per index and reuses it, so the key handler finds the
        // same object this row is bound to.
        val itemFocusRequester = focusRequesters.getOrPut(index) { FocusRequester() }
        val itemModifier = baseModifier
            .focusRequester(itemFocusRequester)
            .onPreviewKeyEvent(
                remember(coroutineScope, index, inlinedItems, focusRequesters, listState) {
                    MediaShelfVerticalKeyHandler(
                        index,
                        coroutineScope,
                        inlinedItems,
                        tabFocusRequester,
                        focusRequesters,
                        pendingFocusJob,
                        listState
                    )
                }
            )
        ContinueRow(
            item = itemWithClear,
            testTagPrefix = testTagPrefix,
            modifier = itemModifier
        )
    }
}
