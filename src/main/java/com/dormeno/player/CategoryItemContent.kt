/*
 * Builds a focusable category list driven by D-pad keys. The LazyListScope extension emits one
 * CategoryPill per category, keyed by name through categoryItemKey, and intercepts key-down
 * presses: left and right send focus out of the list through callbacks, while up and down move
 * focus between rows and start a scroll or step coroutine. Focus requesters are kept per category
 * in a caller-owned map so that neighbouring rows can be targeted. The caller-owned
 * pendingFocusJobState keeps a single pending job, which is replaced on each vertical move.
 * CategoryItemContent is a separate per-index renderer that routes selection through a gate
 * callback.
 */
package com.dormeno.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun LazyListScope.categoryItems(
    categories: List<String>,
    focusRequesters: MutableMap<String, FocusRequester>,
    selectedCategory: String?,
    selectedCategoryFocusRequester: FocusRequester?,
    categoryLabel: (String) -> String,
    onNavigateLeftToRail: (() -> Unit)?,
    onNavigateRightToContent: (() -> Unit)?,
    onNavigateRightToChannels: (() -> Unit)?,
    focusTransitionInProgress: Boolean,
    onNavigateUpFromFirst: (() -> Unit)?,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    onCategorySelected: (String) -> Unit,
    pendingFocusJobState: MutableState<Job?>,
) {
    // Delegating to the caller's MutableState keeps the job across recompositions and shares it
    // among all rows, so any row's move can cancel the previous row's job.
    var pendingFocusJob: Job? by pendingFocusJobState
    itemsIndexed(
        items = categories,
        key = categoryItemKey,
    ) { index, category ->
        val categoryFocusRequester = focusRequesters.getOrPut(category) { FocusRequester() }
        CategoryPill(
            category = category,
            isSelected = category == selectedCategory,
            onSelected = { onCategorySelected(category) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(categoryFocusRequester)
                .then(
                    if (category == selectedCategory && selectedCategoryFocusRequester != null) {
                        // The selected row also carries the caller's requester, so outside code
                        // can send focus straight to the current selection.
                        Modifier.focusRequester(selectedCategoryFocusRequester)
                    } else {
                        Modifier
                    }
                )
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) false
                    else when (keyEvent.key) {
                        Key.DirectionLeft -> {
                            // With no rail callback the press is not consumed, so default focus
                            // handling still sees it.
                            onNavigateLeftToRail?.invoke() ?: return@onPreviewKeyEvent false
                            true
                        }
                        Key.DirectionRight -> {
                            // When both callbacks exist, content wins over channels.
                            if (onNavigateRightToContent != null) {
                                onNavigateRightToContent.invoke()
                                true
                            } else if (onNavigateRightToChannels != null) {
                                onNavigateRightToChannels.invoke()
                                true
                            } else {
                                false
                            }
                        }
                        Key.DirectionDown, Key.DirectionUp -> {
                            val delta = if (keyEvent.key == Key.DirectionDown) 1 else -1
                            // During a focus transition vertical presses are swallowed, so focus
                            // cannot move mid-transition.
                            if (focusTransitionInProgress) {
                                true
                            } else {
                                // Example: Up on index 0 gives -1 and hands focus upward; Down on
                                // the last index falls through to the final branch.
                                val nextIndex = index + delta
                                if (nextIndex < 0) {
                                    onNavigateUpFromFirst?.invoke()
                                    true
                                } else if (nextIndex in categories.indices) {
                                    val nextCategory = categories[nextIndex]
                                    val nextRequester = focusRequesters.getOrPut(nextCategory) { FocusRequester() }
                                    // Cancelling first stops an earlier scroll or step job from
                                    // fighting the new one over the list position.
                                    pendingFocusJob?.cancel()
                                    pendingFocusJob = null
                                    try {
                                        // requestFocus throws IllegalStateException when the
                                        // requester is not attached to a composed row, which sends
                                        // control to the catch branch.
                                        nextRequester.requestFocus()
                                        pendingFocusJob = coroutineScope.launch {
                                            bringCategoryIntoView(
                                                categories,
                                                listState,
                                                nextCategory,
                                                delta,
                                            )
                                        }
                                    } catch (_: IllegalStateException) {
                                        // Falls back to stepping focus row by row when the requester can't take focus.
                                        pendingFocusJob = coroutineScope.launch {
                                            focusCategoryRowByStep(
                                                focusRequesters,
                                                listState,
                                                categories,
                                                nextCategory,
                                                delta,
                                            )
                                        }
                                    }
                                    // A handled move consumes the press whichever path ran.
                                    true
                                } else {
                                    // Past the last row the press is consumed, so focus stays on
                                    // the last pill.
                                    true
                                }
                            }
                        }
                        else -> false
                    }
                },
            label = categoryLabel(category),
        )
    }
}

// Item content for the category list: one CategoryPill per category.
class CategoryItemContent(
    private val items: List<String>,
    private val categoryLabelFor: (String) -> String,
    private val onCategorySelectedGate: (String, MutableState<String>) -> Unit,
    private val selectedCategory: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Draws the pill for one index, reading selection from the shared state.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val category = items[index]
        val label = categoryLabelFor(category)
        // Reading .value during composition makes this item recompose when the selection changes.
        val selected = category == selectedCategory.value
        // The lambda is rebuilt only when the gate or category changes; the gate receives the
        // state so it can decide whether to update the selection.
        val onSelected = remember(onCategorySelectedGate, category) {
            { onCategorySelectedGate(category, selectedCategory) }
        }
        CategoryPill(category, selected, onSelected, Modifier, 1, label)
    }
}
