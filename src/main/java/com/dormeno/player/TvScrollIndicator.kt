/*
 * Draws a fading scroll-position bar for lazy lists, lazy grids and plain scroll states. Each
 * public composable turns its state into a progress value, a thumb fraction of the track, a
 * can-scroll flag and a scrolling flag, and passes them to one private indicator. That indicator
 * runs an effect that shows the bar while scrolling or after progress moves, then hides it after a
 * pause. Its canvas draws a track and a thumb along the given orientation.
 */
package com.dormeno.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Measures position in items: the first visible index plus the scrolled part of that item, over
 * the count of items that are not visible. For example, 100 items with 10 visible, index 45 and 50
 * px scrolled into a 100 px item gives (45 + 0.5) / 90 ≈ 0.506, with a thumb of 10 / 100 = 0.1.
 */
@Composable
fun LazyListScrollIndicator(
    state: LazyListState,
    modifier: Modifier = Modifier,
    orientation: ScrollIndicatorOrientation = ScrollIndicatorOrientation.Vertical
) {
    val info = remember(state) { derivedStateOf { state.layoutInfo } }
    val totalItems = info.value.totalItemsCount
    val visibleItems = info.value.visibleItemsInfo.size
    val firstVisible = info.value.visibleItemsInfo.firstOrNull()
    // Floored at 1 so the division below never divides by zero when every item fits.
    val scrollableRange = (totalItems - visibleItems).coerceAtLeast(1)
    // The item size is floored at 1 so a zero-size item cannot divide by zero.
    val itemOffsetFraction = firstVisible?.let {
        (state.firstVisibleItemScrollOffset.toFloat() / it.size.coerceAtLeast(1)).coerceIn(0f, 1f)
    } ?: 0f
    val progress = ((state.firstVisibleItemIndex + itemOffsetFraction) / scrollableRange).coerceIn(0f, 1f)
    // An empty list gets a full-length thumb.
    val thumbFraction = if (totalItems > 0) visibleItems.toFloat() / totalItems.toFloat() else 1f
    ScrollPositionIndicator(
        progress = progress,
        thumbFraction = thumbFraction,
        canScroll = totalItems > visibleItems,
        isScrolling = state.isScrollInProgress,
        modifier = modifier,
        orientation = orientation
    )
}

@Composable
fun LazyGridScrollIndicator(
    state: LazyGridState,
    modifier: Modifier = Modifier
) {
    val info = remember(state) { derivedStateOf { state.layoutInfo } }
    val totalItems = info.value.totalItemsCount
    val visibleItems = info.value.visibleItemsInfo

    // Derive the span count from the first item past row 0, or else from the widest visible column.
    val spanCount = visibleItems.firstOrNull { it.row > 0 }?.let {
        (it.index - it.column) / it.row
    }?.coerceAtLeast(1) ?: (
        visibleItems.maxOfOrNull { it.column + 1 } ?: 1
        ).coerceAtLeast(1)

    // Rounds up so a partly filled last row still counts; 10 items over 3 spans give (10 + 2) / 3
    // = 4 rows. For the span count above, an item at index 7, column 1, row 2 gives (7 - 1) / 2 =
    // 3.
    val totalRows = if (totalItems > 0) (totalItems + spanCount - 1) / spanCount else 0
    // Counts distinct row numbers, so a partly visible row counts as a whole row.
    val visibleRows = visibleItems.map { it.row }.distinct().size
    val firstVisible = visibleItems.firstOrNull()
    val firstRow = firstVisible?.row ?: 0
    val scrollableRows = (totalRows - visibleRows).coerceAtLeast(1)
    // Uses item height because the grid scrolls vertically.
    val itemOffsetFraction = firstVisible?.let {
        (state.firstVisibleItemScrollOffset.toFloat() / it.size.height.coerceAtLeast(1)).coerceIn(0f, 1f)
    } ?: 0f
    // Works like the list version but in rows instead of items.
    val progress = ((firstRow + itemOffsetFraction) / scrollableRows).coerceIn(0f, 1f)
    val thumbFraction = if (totalRows > 0) visibleRows.toFloat() / totalRows.toFloat() else 1f

    ScrollPositionIndicator(
        progress = progress,
        thumbFraction = thumbFraction,
        canScroll = totalRows > visibleRows,
        isScrolling = state.isScrollInProgress,
        modifier = modifier,
        orientation = ScrollIndicatorOrientation.Vertical
    )
}

/**
 * With a 500 px viewport, maxValue 1500 and value 750, progress is 0.5 and the thumb is 500 / 2000
 * = 0.25 of the track.
 */
@Composable
fun ScrollStateIndicator(
    state: ScrollState,
    modifier: Modifier = Modifier
) {
    val canScroll = state.maxValue > 0
    val progress = if (canScroll) state.value.toFloat() / state.maxValue.toFloat() else 0f
    // Floored at 1 so a viewport not yet measured still yields a nonzero thumb.
    val visibleExtent = state.viewportSize.coerceAtLeast(1)
    val scrollableExtent = state.maxValue + visibleExtent
    val thumbFraction = if (canScroll) visibleExtent.toFloat() / scrollableExtent.toFloat() else 1f

    ScrollPositionIndicator(
        progress = progress,
        thumbFraction = thumbFraction,
        canScroll = canScroll,
        isScrolling = state.isScrollInProgress,
        modifier = modifier,
        orientation = ScrollIndicatorOrientation.Vertical
    )
}

@Composable
private fun ScrollPositionIndicator(
    progress: Float,
    thumbFraction: Float,
    canScroll: Boolean,
    isScrolling: Boolean,
    modifier: Modifier,
    orientation: ScrollIndicatorOrientation
) {
    // Both values are remembered, so they persist across recompositions; seeding lastProgress with
    // the first progress keeps the first composition from counting as a change.
    var visible = remember { mutableStateOf(false) }
    var lastProgress = remember { mutableFloatStateOf(progress) }

    // Show while scrolling or after a progress change, then hide after a short pause.
    LaunchedEffect(progress, isScrolling, canScroll) {
        // Records the current progress even while hidden, so a later return to scrollable content
        // compares against it.
        if (!canScroll) {
            visible.value = false
            lastProgress.floatValue = progress
            return@LaunchedEffect
        }

        val progressChanged = progress != lastProgress.floatValue
        lastProgress.floatValue = progress
        // Including visible.value means a restart while the bar is already shown, such as
        // scrolling stopping, still schedules the hide.
        if (isScrolling || progressChanged || visible.value) {
            visible.value = true
            if (!isScrolling) {
                // A change to any effect key cancels this delay and restarts the effect, so the
                // bar hides 900 ms after the last change.
                delay(900)
                visible.value = false
            }
        }
    }

    AnimatedVisibility(
        visible = canScroll && visible.value,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f)
        val thumbColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f)

        Canvas(modifier = Modifier) {
            // Caps the 4 dp stroke at the cross-axis size so the bar fits a narrow canvas.
            val stroke = 4.dp.toPx().coerceAtMost(
                if (orientation == ScrollIndicatorOrientation.Vertical) this.size.width else this.size.height
            )
            // Keeps the thumb at least 8% of the track so it stays visible on long content.
            val normalizedThumb = thumbFraction.coerceIn(0.08f, 1f)
            val clampedProgress = progress.coerceIn(0f, 1f)
            drawIndicator(
                orientation = orientation,
                progress = clampedProgress,
                thumbFraction = normalizedThumb,
                thickness = stroke,
                trackColor = trackColor,
                thumbColor = thumbColor
            )
        }
    }
}

private fun DrawScope.drawIndicator(
    orientation: ScrollIndicatorOrientation,
    progress: Float,
    thumbFraction: Float,
    thickness: Float,
    trackColor: Color,
    thumbColor: Color
) {
    if (orientation == ScrollIndicatorOrientation.Vertical) {
        // The thumb is at least twice the thickness; the rest of the height is its travel. With
        // height 400 and fraction 0.1, the thumb is 40, travel is 360, and progress 0.5 puts its
        // top at 180.
        val thumbLength = (size.height * thumbFraction).coerceAtLeast(thickness * 2f)
        val availableLength = (size.height - thumbLength).coerceAtLeast(0f)
        // Centres the bar across the width.
        val x = (size.width - thickness) / 2f
        drawRoundRect(
            color = trackColor,
            topLeft = Offset(x, 0f),
            size = Size(thickness, size.height),
            cornerRadius = CornerRadius(thickness, thickness)
        )
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(x, availableLength * progress),
            size = Size(thickness, thumbLength),
            cornerRadius = CornerRadius(thickness, thickness)
        )
    } else {
        // Mirrors the vertical branch along the width, centring the bar across the height.
        val thumbLength = (size.width * thumbFraction).coerceAtLeast(thickness * 2f)
        val availableLength = (size.width - thumbLength).coerceAtLeast(0f)
        val y = (size.height - thickness) / 2f
        drawRoundRect(
            color = trackColor,
            topLeft = Offset(0f, y),
            size = Size(size.width, thickness),
            cornerRadius = CornerRadius(thickness, thickness)
        )
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(availableLength * progress, y),
            size = Size(thumbLength, thickness),
            cornerRadius = CornerRadius(thickness, thickness)
        )
    }
}
