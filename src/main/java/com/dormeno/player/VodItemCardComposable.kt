/*
 * Builds the TV poster card for one VOD item. VodItemCard turns the optional playback progress
 * entry into resume and watched flags, can request focus once per mediaId, and passes everything
 * to VodItemCardComposable. Its invoke composes a Card that tracks focus, opens the item on tap
 * and toggles favorite on long press, then hands the card scope to VodItemCardContent. The
 * per-card isFocusedState is written by the focus listener and also passed into the content.
 */
package com.dormeno.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.testTag
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults

/**
 * Focusable poster card for a single VOD item in the catalog grid; tap selects, long press toggles favorite.
 */
internal class VodItemCardComposable(
    private val modifier: Modifier,
    private val item: VodItem,
    private val onItemFocused: (VodItem) -> Unit,
    private val onItemSelected: (VodItem) -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val isFocusedState: MutableState<Boolean>,
    private val compactPoster: Boolean,
    private val fastScrolling: State<Boolean>,
    private val hasProgress: Boolean,
    private val isWatched: Boolean,
    private val painters: VodCardIconPainters,
    private val onToggleWatched: () -> Unit,
    private val isFavorite: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The colors come from the app-wide card palette so every catalog card looks the same.
        val cardColors = playerAppCardColors()
        // A focused scale of 1f keeps a focused card at its normal size, so it does not grow over
        // its neighbours in the grid.
        val cardScale = CardDefaults.scale(focusedScale = 1f)

        // The test tag carries the mediaId, so each card in a grid can be found on its own.
        val tapModifier = modifier
            .testTag("vod_item_${item.mediaId}")
            .onFocusChanged(
                remember(onItemFocused, item) {
                    { state: FocusState ->
                        isFocusedState.value = state.isFocused
                        // isFocusedState follows every focus change, but onItemFocused fires only
                        // on gaining focus, never on losing it. The listener is remembered per
                        // callback and item, so the same lambda is kept until one of them changes.
                        if (state.isFocused) {
                            onItemFocused(item)
                        }
                    }
                }
            ).tapToActivateWithLongPress(
                onClick = remember(onItemSelected, item) { { onItemSelected(item) } },
                onLongPress = onToggleFavorite,
            )

        Card(
            onClick = remember(onItemSelected, item) { { onItemSelected(item) } },
            modifier = tapModifier,
            colors = cardColors,
            scale = cardScale,
        ) {
            // VodItemCardContent gets the same focus state object, and the result is applied to
            // the Card's content scope (this).
            VodItemCardContent(
                compactPoster = compactPoster,
                item = item,
                fastScrolling = fastScrolling,
                hasProgress = hasProgress,
                isWatched = isWatched,
                painters = painters,
                onToggleWatched = onToggleWatched,
                isFavorite = isFavorite,
                onToggleFavorite = onToggleFavorite,
                isFocusedState = isFocusedState,
            )(this)
        }
    }
}

/** Check and heart icons of the card toggles. */
@Composable
internal fun rememberVodCardIconPainters(): VodCardIconPainters = VodCardIconPainters(
    watched = rememberVectorPainter(Icons.Filled.CheckCircle),
    unwatched = rememberVectorPainter(Icons.Filled.RadioButtonUnchecked),
    favorite = rememberVectorPainter(Icons.Filled.Favorite),
    notFavorite = rememberVectorPainter(Icons.Filled.FavoriteBorder),
)

/**
 * Poster card of one VOD item with its watched and favorite toggles. A saved position on an item
 * not watched shows the resume badge; [autoRequestFocus] focuses the card once it is composed.
 */
@Composable
internal fun VodItemCard(
    item: VodItem,
    onOpen: (VodItem) -> Unit,
    status: PlaybackProgressEntity?,
    onToggleWatched: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    onFocus: (VodItem) -> Unit = {},
    autoRequestFocus: Boolean = false,
    iconPainters: VodCardIconPainters = rememberVodCardIconPainters(),
    fastScrolling: State<Boolean> = remember { mutableStateOf(false) },
) {
    // The focus flag is remembered per card, so it survives recomposition and is shared between
    // the focus listener and the content.
    val isFocusedState = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // The effect is keyed on mediaId, so focus is requested again only when the card shows a
    // different item. The requester is attached to the modifier only in this case.
    if (autoRequestFocus) {
        LaunchedEffect(item.mediaId) { focusRequester.requestFocusWithRetry() }
    }
    VodItemCardComposable(
        modifier = if (autoRequestFocus) modifier.focusRequester(focusRequester) else modifier,
        item = item,
        onItemFocused = onFocus,
        onItemSelected = onOpen,
        onToggleFavorite = onToggleFavorite,
        isFocusedState = isFocusedState,
        compactPoster = false,
        fastScrolling = fastScrolling,
        hasProgress = status != null && status.positionMs > 0L && !status.watched,
        isWatched = status?.watched == true,
        painters = iconPainters,
        onToggleWatched = onToggleWatched,
        isFavorite = isFavorite,
    )()
}
