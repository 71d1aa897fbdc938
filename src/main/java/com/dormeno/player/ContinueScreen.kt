/*
 * Builds two TV screens for the D-pad, Continue and Favorites, which share one tabbed layout: the
 * selected tab picks one of three item lists, shown as a lazy column of cards or as an empty-state
 * message. Each row index gets a FocusRequester in a map that is rebuilt whenever the shown list
 * changes. Up and down keys are caught per row and sent through moveFocusToRow, which focuses the
 * target at once or, if that row is not composed yet, scrolls frame by frame in focusRowByStep.
 * Removing a row records its index so focus can land there afterwards.
 */
package com.dormeno.player

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.MaterialTheme as TvMaterialTheme
import androidx.tv.material3.Text as TvText
import coil.compose.AsyncImage
import com.dormeno.ui.theme.PlayerAppTvTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Continue variant: opens on the series tab by default and only supplies its strings and test-tag
 * prefix, while all behaviour lives in MediaShelfScreen.
 */
@Composable
fun ContinueScreen(
    tvItems: List<ContinueItem>,
    movieItems: List<ContinueItem>,
    seriesItems: List<ContinueItem>,
    initialTab: ContinueTab = ContinueTab.SERIES,
    onBack: (() -> Unit)? = null
) {
    MediaShelfScreen(
        title = "Continue",
        emptyText = "Nada por aqui ainda",
        testTagPrefix = "continue",
        tvItems = tvItems,
        movieItems = movieItems,
        seriesItems = seriesItems,
        initialTab = initialTab,
        onBack = onBack,
        helperText = "Mostra os últimos 20 itens acessados em cada categoria."
    )
}

/**
 * Same layout as ContinueScreen, but it opens on the TV tab and uses the favorites test-tag
 * prefix.
 */
@Composable
fun FavoritesScreen(
    tvItems: List<ContinueItem>,
    movieItems: List<ContinueItem>,
    seriesItems: List<ContinueItem>,
    initialTab: ContinueTab = ContinueTab.TV,
    onBack: (() -> Unit)? = null
) {
    MediaShelfScreen(
        title = "Favoritos",
        emptyText = "Nenhum favorito ainda",
        testTagPrefix = "favorites",
        tvItems = tvItems,
        movieItems = movieItems,
        seriesItems = seriesItems,
        initialTab = initialTab,
        onBack = onBack,
        helperText = "Para favoritar um conteúdo, clique e segure sobre ele ou selecione o coraçãozinho."
    )
}

// Scrolls towards the target row one frame at a time until its requester can take focus.
private suspend fun focusRowByStep(
    targetIndex: Int,
    delta: Int,
    rowFocusRequesters: Map<Int, FocusRequester>,
    listState: LazyListState,
) {
    // Gives up silently after 30 frames, so a row that never attaches leaves focus wherever it
    // was.
    var attempts = 0
    while (attempts < 30) {
        val requester = rowFocusRequesters[targetIndex]
        if (requester != null) {
            // requestFocus throws IllegalStateException while the requester is not attached to a
            // composed node, so a throw here just means another scroll step is needed.
            try {
                requester.requestFocus()
                listState.ensureIndexFullyVisible(targetIndex, delta)
                return
            } catch (e: IllegalStateException) {
                // Row is not attached yet; keep scrolling.
            }
        }
        // Scrolls by the size of the last visible item, roughly one row. For example, a last
        // visible item of 120 px with delta -1 scrolls up by 120 px. With delta 0, as after a
        // removal, the amount is zero, so the loop only waits a frame for the row to attach.
        val step = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.size?.toFloat() ?: 0f
        if (step > 0f) {
            listState.scrollBy(step * delta)
        }
        attempts++
        withFrameNanos { }
    }
}

/**
 * Moves focus to the row at targetIndex. delta gives the direction of travel (1 down, -1 up, 0 in
 * place) and is passed on to the scroll helpers.
 */
internal fun moveFocusToRow(
    targetIndex: Int,
    delta: Int,
    rowFocusRequesters: MutableMap<Int, FocusRequester>,
    scope: CoroutineScope,
    pendingFocusJob: MutableState<Job?>,
    listState: LazyListState,
) {
    // getOrPut creates a requester even for a row that is not composed yet. When that row is
    // composed later, itemsIndexed picks up this same instance from the shared map.
    val requester = rowFocusRequesters.getOrPut(targetIndex) { FocusRequester() }
    // Cancels any earlier scroll or retry so that quick repeated presses never leave two
    // coroutines moving scroll position and focus at once.
    pendingFocusJob.value?.cancel()
    pendingFocusJob.value = null
    try {
        // Succeeds only when the row is already composed, in which case only its visibility still
        // needs adjusting.
        requester.requestFocus()
        pendingFocusJob.value = scope.launch {
            listState.ensureIndexFullyVisible(targetIndex, delta)
        }
    } catch (e: IllegalStateException) {
        // The target row is not attached, so fall back to scrolling toward it one step per frame.
        pendingFocusJob.value = scope.launch {
            focusRowByStep(targetIndex, delta, rowFocusRequesters, listState)
        }
    }
}

/**
 * A null helperText hides the hint line. A null onBack is passed straight to the tab row as its
 * left-from-first action.
 */
@Composable
private fun MediaShelfScreen(
    title: String,
    emptyText: String,
    testTagPrefix: String,
    tvItems: List<ContinueItem>,
    movieItems: List<ContinueItem>,
    seriesItems: List<ContinueItem>,
    initialTab: ContinueTab,
    onBack: (() -> Unit)?,
    helperText: String? = null
) {
    // remember keeps the first initialTab, so a different initialTab passed later by the caller
    // does not change the tab already shown.
    var selectedTab by remember { mutableStateOf(initialTab) }
    val selectedItems = when (selectedTab) {
        ContinueTab.TV -> tvItems
        ContinueTab.MOVIES -> movieItems
        ContinueTab.SERIES -> seriesItems
    }

    val scope = rememberCoroutineScope()
    val firstItemRequester = remember { FocusRequester() }
    val tabFocusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Keyed on the list instance, so switching tabs or getting a shortened list starts a fresh map
    // and stale requesters are not reused by index.
    val rowFocusRequesters = remember(selectedItems) { mutableMapOf<Int, FocusRequester>() }
    // Holds the single focus coroutine in flight so that moveFocusToRow can cancel it.
    val pendingFocusJob = remember { mutableStateOf<Job?>(null) }
    // Index of the row whose remove action fired, consumed by the removal effect below.
    val pendingRemovalIndex = remember { mutableStateOf<Int?>(null) }

    fun focusFirstItem() {
        scope.launch {
            firstItemRequester.requestFocusWithRetry()
        }
    }

    // Runs only on first composition, so switching tabs later does not move focus here. An empty
    // list focuses the selected tab because there is no row to land on.
    LaunchedEffect(Unit) {
        if (selectedItems.isEmpty()) {
            tabFocusRequester.requestFocusWithRetry()
        } else {
            firstItemRequester.requestFocusWithRetry()
        }
    }

    // Restarts whenever the list or the pending index changes. For example, removing row 4 of five
    // rows gives lastIndex 3, so the target is coerced to row 3. Removing row 1 targets whatever
    // row now sits at index 1.
    LaunchedEffect(selectedItems, pendingRemovalIndex.value) {
        val targetIndex = pendingRemovalIndex.value ?: return@LaunchedEffect
        // Cleared before moving focus so that the same removal is not handled again when the
        // effect restarts.
        pendingRemovalIndex.value = null
        if (selectedItems.isEmpty()) {
            tabFocusRequester.requestFocusWithRetry()
        } else {
            moveFocusToRow(
                targetIndex = targetIndex.coerceAtMost(selectedItems.lastIndex),
                delta = 0,
                rowFocusRequesters = rowFocusRequesters,
                scope = scope,
                pendingFocusJob = pendingFocusJob,
                listState = listState
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground
            )
        }

        // Pressing down in the tab row focuses the first item from a coroutine, because
        // requestFocusWithRetry suspends.
        PlayerAppTabRow(
            tabs = ContinueTab.entries,
            selectedTab = selectedTab,
            label = { tab -> tab.label },
            testTagFor = { tab -> "${testTagPrefix}_tab_${tab.name}" },
            onTabSelected = { tab -> selectedTab = tab },
            modifier = Modifier
                .padding(top = 16.dp)
                .testTag("${testTagPrefix}_tab_list"),
            selectedTabFocusRequester = tabFocusRequester,
            onNavigateDown = {
                focusFirstItem()
            },
            onNavigateLeftFromFirst = onBack
        )

        if (helperText != null) {
            Text(
                text = helperText,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .testTag("${testTagPrefix}_helper_text")
            )
        }

        if (selectedItems.isEmpty()) {
            Text(
                text = emptyText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .padding(top = 24.dp)
                    .testTag("${testTagPrefix}_empty_state")
            )
        } else {
            PlayerAppTvTheme {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .testTag("${testTagPrefix}_item_list"),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys by item.id so each row's composition state stays with its item when
                    // rows shift after a removal, while focus requesters are still looked up by
                    // index.
                    itemsIndexed(selectedItems, key = { _, item -> item.id }) { index, item ->
                        val rowRequester = rowFocusRequesters.getOrPut(index) { FocusRequester() }
                        // Row 0 carries two requesters: the first-item requester used for initial
                        // focus and by the tab row, and its own index requester.
                        val baseModifier = if (index == 0) {
                            Modifier.focusRequester(firstItemRequester)
                        } else {
                            Modifier
                        }
                        ContinueRow(
                            item = item.copy(
                                onRemove = {
                                    // Remember where focus should land once the list shrinks.
                                    pendingRemovalIndex.value = index
                                    item.onRemove()
                                }
                            ),
                            testTagPrefix = testTagPrefix,
                            modifier = baseModifier
                                .focusRequester(rowRequester)
                                .onPreviewKeyEvent { event ->
                                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    // Up and down are consumed by returning true, so the default
                                    // focus search does not also move focus. Returning false lets
                                    // every other key reach the next handler.
                                    when (event.key) {
                                        Key.DirectionDown -> {
                                            // Down on the last row is still consumed, so focus
                                            // stays in the list instead of leaving it.
                                            if (index < selectedItems.lastIndex) {
                                                moveFocusToRow(index + 1, 1, rowFocusRequesters, scope, pendingFocusJob, listState)
                                            }
                                            true
                                        }
                                        Key.DirectionUp -> {
                                            if (index > 0) {
                                                moveFocusToRow(index - 1, -1, rowFocusRequesters, scope, pendingFocusJob, listState)
                                            } else {
                                                // Up from the first row returns focus to the
                                                // selected tab.
                                                tabFocusRequester.requestFocus()
                                            }
                                            true
                                        }
                                        else -> false
                                    }
                                }
                        )
                    }
                }
            }
        }
    }
}

/**
 * A list row card with a round remove button at its end. Right moves focus from the card to the
 * button and left moves it back. Both requesters are keyed by item.id, so they follow the item
 * rather than its position.
 */
@Composable
internal fun ContinueRow(
    item: ContinueItem,
    testTagPrefix: String,
    modifier: Modifier = Modifier
) {
    val removeFocusRequester = remember(item.id) { FocusRequester() }
    val rowFocusRequester = remember(item.id) { FocusRequester() }

    // Selection is wired both as the card's onClick and through tapToActivate. focusedScale 1f
    // keeps the card from growing when focused.
    Card(
        onClick = item.onSelected,
        modifier = modifier
            .fillMaxWidth()
            .testTag("${testTagPrefix}_item_${item.id}")
            .focusRequester(rowFocusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                    // Consuming Right sends focus only to this row's remove button, never to
                    // another node the default search might pick.
                    removeFocusRequester.requestFocus()
                    true
                } else {
                    false
                }
            }
            .tapToActivate(onClick = item.onSelected),
        colors = playerAppCardColors(),
        scale = CardDefaults.scale(focusedScale = 1f)
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without a logo URL no image slot is drawn at all, and the text starts right after
            // the row's padding.
            item.logoUrl?.let { logoUrl ->
                AsyncImage(
                    model = logoUrl,
                    contentDescription = item.title,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            // weight(1f) gives the text all the leftover width, which pushes the remove button to
            // the row's end.
            Column(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f)
            ) {
                // Title and subtitle are each limited to one line with an ellipsis, so every row
                // keeps the same height.
                TvText(
                    text = item.title,
                    style = TvMaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The subtitle is drawn at 72% of the current content colour's alpha so it reads
                // as secondary.
                TvText(
                    text = item.subtitle,
                    style = TvMaterialTheme.typography.labelSmall,
                    color = LocalContentColor.current.copy(alpha = 0.72f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // item.onRemove here is the wrapper built in MediaShelfScreen, so activating this
            // button records the row index before the removal runs.
            Card(
                onClick = item.onRemove,
                modifier = Modifier
                    .testTag("${testTagPrefix}_remove_${item.id}")
                    .focusRequester(removeFocusRequester)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                            // Left returns focus from the button to its own row card.
                            rowFocusRequester.requestFocus()
                            true
                        } else {
                            false
                        }
                    }
                    .size(28.dp)
                    .tapToActivate(onClick = item.onRemove),
                colors = CardDefaults.colors(
                    containerColor = TvMaterialTheme.colorScheme.background.copy(alpha = 0.6f),
                    contentColor = Color.White,
                    focusedContainerColor = TvMaterialTheme.colorScheme.error,
                    focusedContentColor = Color.White
                ),
                scale = CardDefaults.scale(focusedScale = 1f),
                shape = CardDefaults.shape(shape = CircleShape)
            ) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = "Remover")
            }
        }
    }
}
