/*
 * Renders a TV sidebar of category pills and keeps D-pad focus and the list's scroll position in
 * step with the selected category. CategoryColumn lays out a LazyColumn of CategoryPill rows and
 * registers one FocusRequester per composed category in a map that the suspend helpers read. Up
 * and Down key presses start a coroutine running focusCategoryRowByStep, which scrolls frame by
 * frame until the neighbouring row is composed and accepts focus. Left and Right are passed to
 * caller callbacks, and callers refocus the selected row by raising
 * focusSelectedCategoryRequestId, which runs focusCategoryRow.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dormeno.parser.Channel
import com.dormeno.ui.theme.PlayerAppTvTheme

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal const val DEFAULT_CATEGORY = "Outros"
val CATEGORY_COLUMN_WIDTH = 144.dp

/**
 * A null, empty or whitespace-only group all map to DEFAULT_CATEGORY, so a channel with group "  "
 * is listed under "Outros".
 */
internal fun Channel.categoryOrDefault(): String =
    group?.takeIf { it.isNotBlank() } ?: DEFAULT_CATEGORY

@Composable
internal fun CategoryColumn(
    categories: List<String>,
    selectedCategory: String?,
    onCategorySelected: (String) -> Unit,
    width: Dp,
    focusRequester: FocusRequester? = null,
    onCategoryExit: (() -> Unit)? = null,
    hasContentFocus: Boolean = false,
    onContentRequested: (() -> Unit)? = null,
    onCurrentFocused: (() -> Unit)? = null,
    onMoveFocusToListRequested: (() -> Unit)? = null,
    focusSelectedCategoryRequestId: Int = 0,
    categoryLabel: (String) -> String = { category -> category }
) {
    Column(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "CATEGORIAS",
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )

        val listState: LazyListState = rememberLazyListState()
        val coroutineScope = rememberCoroutineScope()
        // Keyed on categories, so a new list gets a fresh map and stale requesters are dropped.
        // Entries are only added as rows are composed, so a row that has never been on screen has
        // no requester yet.
        val focusRequesters = remember(categories) { mutableMapOf<String, FocusRequester>() }
        // Held so a new Up/Down press can cancel a step-focus loop that is still running.
        var scrollJob: Job? by remember { mutableStateOf(null) }

        // Keeps the selected row on screen when the selection or the list changes. A null or
        // unknown selection gives index -1 and leaves the scroll position alone, and an already
        // visible row is not scrolled.
        LaunchedEffect(selectedCategory, categories) {
            val selectedIndex: Int = categories.indexOf(selectedCategory)
            if (selectedIndex >= 0) {
                val isVisibleCategory: Boolean =
                    listState.layoutInfo.visibleItemsInfo.any { it.index == selectedIndex }
                if (!isVisibleCategory) {
                    listState.scrollToItem(selectedIndex)
                }
            }
        }

        // Runs only when the id changes and only for values above zero, so the initial 0 does
        // nothing and a caller must increment the id for each new focus request.
        LaunchedEffect(focusSelectedCategoryRequestId) {
            if (focusSelectedCategoryRequestId > 0) {
                focusCategoryRow(
                    categories = categories,
                    listState = listState,
                    focusRequesters = focusRequesters,
                    selectedCategory = selectedCategory
                )
            }
        }

        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("category_list"),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                itemsIndexed(
                    items = categories,
                    key = { _, category -> category }
                ) { index, category ->
                    val categoryFocusRequester = remember(category, focusRequesters) {
                        focusRequesters.getOrPut(category) { FocusRequester() }
                    }
                    val isSelected = category == selectedCategory
                    CategoryPill(
                        category = category,
                        isSelected = isSelected,
                        onSelected = { onCategorySelected(category) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (isSelected && focusRequester != null) {
                                    // The caller's requester goes only on the selected row, so
                                    // focusing it lands on the current category. The row's own
                                    // requester is chained after it on the same node.
                                    Modifier.focusRequester(focusRequester)
                                } else {
                                    Modifier
                                }
                            )
                            .focusRequester(categoryFocusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.isFocused && isSelected) {
                                    // Fires only when the selected row gains focus, not when other
                                    // rows do.
                                    onCurrentFocused?.invoke()
                                }
                            }
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                when (event.key) {
                                    Key.DirectionRight -> {
                                        // Right goes to the content when it already has focus and
                                        // otherwise to the list. The event is consumed only when
                                        // that handler exists; with no handler it falls through to
                                        // default focus traversal.
                                        val handler =
                                            if (hasContentFocus) onContentRequested else onMoveFocusToListRequested
                                        handler?.invoke()
                                        handler != null
                                    }
                                    Key.DirectionLeft -> {
                                        onCategoryExit?.invoke()
                                        // Consumed only when an exit handler is set; otherwise
                                        // Compose moves focus left as usual.
                                        onCategoryExit != null
                                    }
                                    Key.DirectionUp, Key.DirectionDown -> {
                                        val step = if (event.key == Key.DirectionUp) -1 else 1
                                        // At the ends of the list there is no neighbour: Up on
                                        // index 0 gives getOrNull(-1) == null, so the event is not
                                        // consumed and default handling applies.
                                        val target = categories.getOrNull(index + step)
                                            ?: return@onPreviewKeyEvent false
                                        // Cancelling first keeps rapid presses from running two
                                        // loops that scroll against each other.
                                        scrollJob?.cancel()
                                        scrollJob = coroutineScope.launch {
                                            focusCategoryRowByStep(
                                                focusRequesters,
                                                listState,
                                                categories,
                                                target,
                                                step
                                            )
                                        }
                                        // Consumed so default focus search does not also move
                                        // focus while the coroutine is positioning the target row.
                                        true
                                    }
                                    else -> false
                                }
                            },
                        label = categoryLabel(category)
                    )
                }
            }

            LazyListScrollIndicator(
                listState,
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(6.dp)
                    .padding(vertical = 4.dp)
            )
        }
    }
}

/**
 * Uses a linear search for the category. An unknown category is a no-op; otherwise the index and
 * delta are passed to ensureIndexFullyVisible.
 */
internal suspend fun bringCategoryIntoView(
    categories: List<String>,
    listState: LazyListState,
    targetCategory: String,
    delta: Int
) {
    val targetIndex = categories.indexOfFirst { it == targetCategory }
    if (targetIndex < 0) return

    listState.ensureIndexFullyVisible(targetIndex, delta)
}

private suspend fun focusCategoryRow(
    categories: List<String>,
    listState: LazyListState,
    focusRequesters: Map<String, FocusRequester>,
    selectedCategory: String?
) {
    val category = selectedCategory ?: return
    val selected = categories.indexOfFirst { it == category }
    if (selected < 0) return

    // The scroll comes first so the selected row gets composed and can register its requester in
    // the map.
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == selected }) {
        listState.scrollToItem(selected)
    }

    // The row's focus requester may not be attached yet; retry once per frame.
    repeat(30) {
        val requester = focusRequesters[category]
        if (requester != null) {
            try {
                requester.requestFocus()
                // A delta of 0 because this path moves to a known row rather than stepping up or
                // down.
                bringCategoryIntoView(categories, listState, category, delta = 0)
                return
            } catch (e: IllegalStateException) {
            }
        }
        // Suspends until the next frame so composition and layout can attach the requester before
        // the next try; after 30 failed frames the function returns without focusing anything.
        withFrameNanos {}
    }
}

/**
 * delta is the step, -1 or 1. Each frame scrolls by about one row in that direction until the
 * target row is composed and accepts focus. It gives up after 30 frames, about half a second at 60
 * Hz.
 */
internal suspend fun focusCategoryRowByStep(
    focusRequesters: Map<String, FocusRequester>,
    listState: LazyListState,
    categories: List<String>,
    targetCategory: String,
    delta: Int
) {
    // The target's requester is tried before any scrolling, so a neighbour that is already
    // composed gets focus on the first pass. An IllegalStateException from requestFocus is
    // swallowed and the loop goes on.
    repeat(30) {
        val requester = focusRequesters[targetCategory]
        if (requester != null) {
            try {
                requester.requestFocus()
                bringCategoryIntoView(categories, listState, targetCategory, delta)
                return
            } catch (e: IllegalStateException) {
            }
        }

        // Scroll by one item in the step direction so the target row gets composed.
        val visibleSize = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.size?.toFloat() ?: 0f
        if (visibleSize > 0f) {
            listState.scrollBy(visibleSize * delta)
        }
        withFrameNanos {}
    }
}

@Composable
internal fun CategoryPill(
    category: String,
    isSelected: Boolean,
    onSelected: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    maxLines: Int = 2,
    label: String = category
) {

    // Local focus state drives the colours so the pill restyles when focus changes without
    // involving the caller.
    var isFocused by remember { mutableStateOf(false) }

    PlayerAppTvTheme {
        // onFocusChanged comes before clickable so it observes the focusable node that clickable
        // adds.
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(10.dp))
                .background(
                    when {
                        // Focus takes precedence over selection, so a selected row shows the
                        // primary colour while focused and the container colour otherwise.
                        isFocused -> MaterialTheme.colorScheme.primary
                        isSelected -> MaterialTheme.colorScheme.primaryContainer
                        else -> Color.Transparent
                    }
                )
                .onFocusChanged { isFocused = it.isFocused }
                .clickable(onClick = onSelected)
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            Text(
                text = label,
                color = when {
                    // The text colour follows the same order as the background, so each background
                    // is paired with its matching on-colour.
                    isFocused -> MaterialTheme.colorScheme.onPrimary
                    isSelected -> MaterialTheme.colorScheme.onPrimaryContainer
                    else -> MaterialTheme.colorScheme.onSurface
                },
                style = MaterialTheme.typography.labelLarge,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
