// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves:
// only the members this app calls, drawn with Compose foundation/material3.
// TabRow: lays the tabs out left to right and draws the indicator behind them, given every tab's
// bounds and whether the row holds focus. TabRowDefaults.PillIndicator: a pill over one tab.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width

private enum class TabRowSlot { Tabs, Indicator }

/**
 * [indicator] gets the bounds of every tab, in tab order and relative to the row, and whether the
 * row holds focus. [selectedTabIndex] is only used by the default indicator.
 */
@Composable
fun TabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    indicator: @Composable (tabPositions: List<DpRect>, doesTabRowHaveFocus: Boolean) -> Unit =
        { tabPositions, doesTabRowHaveFocus ->
            tabPositions.getOrNull(selectedTabIndex)?.let {
                TabRowDefaults.PillIndicator(
                    currentTabPosition = it,
                    doesTabRowHaveFocus = doesTabRowHaveFocus,
                )
            }
        },
    tabs: @Composable () -> Unit,
) {
    var rowHasFocus by remember { mutableStateOf(false) }
    SubcomposeLayout(
        modifier = modifier
            .onFocusChanged { rowHasFocus = it.hasFocus }
            .focusGroup(),
    ) { constraints ->
        val tabPlaceables = subcompose(TabRowSlot.Tabs) {
            CompositionLocalProvider(LocalTabRowHasFocus provides rowHasFocus) { tabs() }
        }.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }

        val width = tabPlaceables.sumOf { it.width }
            .coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = (tabPlaceables.maxOfOrNull { it.height } ?: 0)
            .coerceIn(constraints.minHeight, constraints.maxHeight)

        // Tabs sit side by side, each centred vertically in the row.
        val tabOffsets = ArrayList<Pair<Int, Int>>(tabPlaceables.size)
        var x = 0
        for (p in tabPlaceables) {
            tabOffsets += x to (height - p.height) / 2
            x += p.width
        }
        val tabPositions = tabPlaceables.mapIndexed { i, p ->
            val (left, top) = tabOffsets[i]
            DpRect(
                left = left.toDp(),
                top = top.toDp(),
                right = (left + p.width).toDp(),
                bottom = (top + p.height).toDp(),
            )
        }
        val focusNow = rowHasFocus
        val indicatorPlaceables = subcompose(TabRowSlot.Indicator) {
            indicator(tabPositions, focusNow)
        }.map { it.measure(Constraints.fixed(width, height)) }

        layout(width, height) {
            // Placed first, so the indicator is drawn behind the tabs.
            indicatorPlaceables.forEach { it.placeRelative(0, 0) }
            tabPlaceables.forEachIndexed { i, p ->
                val (left, top) = tabOffsets[i]
                p.placeRelative(left, top)
            }
        }
    }
}

object TabRowDefaults {
    /**
     * Pill drawn over [currentTabPosition]: [activeColor] while the row holds focus, else
     * [inactiveColor].
     */
    @Composable
    fun PillIndicator(
        currentTabPosition: DpRect,
        doesTabRowHaveFocus: Boolean,
        modifier: Modifier = Modifier,
        activeColor: Color = MaterialTheme.colorScheme.onSurface,
        inactiveColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Box(
            modifier
                .fillMaxSize()
                .wrapContentSize(Alignment.TopStart)
                .offset(x = currentTabPosition.left, y = currentTabPosition.top)
                .size(width = currentTabPosition.width, height = currentTabPosition.height)
                .background(
                    color = if (doesTabRowHaveFocus) activeColor else inactiveColor,
                    shape = RoundedCornerShape(50),
                ),
        )
    }
}
