package com.dormeno.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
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
        val cardColors = playerAppCardColors()
        // A focusedScale of 1f keeps the focused card at its normal size.
        val cardScale = CardDefaults.scale(focusedScale = 1f)

        val tapModifier = modifier
            .testTag("vod_item_${item.mediaId}")
            .onFocusChanged(
                remember(onItemFocused, item) {
                    { state: FocusState ->
                        isFocusedState.value = state.isFocused
                        // The shared focus flag tracks both gain and loss, but onItemFocused fires
                        // only on gain.
                        if (state.isFocused) {
                            onItemFocused(item)
                        }
                    }
                }
            ).tapToActivateWithLongPress(
                onClick = remember(onItemSelected, item) { { onItemSelected(item) } },
                onLongPress = onToggleFavorite,
            )

        // onClick and the tap modifier both call onItemSelected(item); long press goes only
        // through the modifier and toggles favorite.
        Card(
            onClick = remember(onItemSelected, item) { { onItemSelected(item) } },
            modifier = tapModifier,
            colors = cardColors,
            scale = cardScale,
        ) {
            // The content gets the same isFocusedState that the focus listener writes, and the
            // same favorite toggle as long press.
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
            )
        }
    }
}
