// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves:
// only the members this app calls, drawn with Compose foundation/material3.
// Tab: a focusable, transparent cell of a TabRow (the pill behind it is the row's indicator). Its
// content colour depends on selection, its own focus and whether the row holds focus.
package androidx.tv.material3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role

/**
 * Content colours of a Tab. "Inactive" colours apply while the TabRow does not hold focus;
 * disabled colours are kept for completeness (the stand-in Tab is always enabled).
 */
@Immutable
class TabColors(
    val contentColor: Color,
    val inactiveContentColor: Color,
    val selectedContentColor: Color,
    val focusedContentColor: Color,
    val focusedSelectedContentColor: Color,
    val disabledContentColor: Color,
    val disabledInactiveContentColor: Color,
    val disabledSelectedContentColor: Color,
)

object TabDefaults {
    @Composable
    fun pillIndicatorTabColors(
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        inactiveContentColor: Color = contentColor.copy(alpha = 0.4f),
        selectedContentColor: Color = MaterialTheme.colorScheme.onPrimaryContainer,
        focusedContentColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        focusedSelectedContentColor: Color = focusedContentColor,
        disabledContentColor: Color = contentColor,
        disabledInactiveContentColor: Color = inactiveContentColor,
        disabledSelectedContentColor: Color = selectedContentColor,
    ): TabColors = TabColors(
        contentColor = contentColor,
        inactiveContentColor = inactiveContentColor,
        selectedContentColor = selectedContentColor,
        focusedContentColor = focusedContentColor,
        focusedSelectedContentColor = focusedSelectedContentColor,
        disabledContentColor = disabledContentColor,
        disabledInactiveContentColor = disabledInactiveContentColor,
        disabledSelectedContentColor = disabledSelectedContentColor,
    )
}

/** Whether the enclosing TabRow holds focus; provided by TabRow. */
internal val LocalTabRowHasFocus = staticCompositionLocalOf { false }

/**
 * [onFocus] runs each time the tab gains focus; D-pad Enter/center on the focused tab calls
 * [onClick].
 */
@Composable
fun Tab(
    selected: Boolean,
    onFocus: () -> Unit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    colors: TabColors = TabDefaults.pillIndicatorTabColors(),
    content: @Composable RowScope.() -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val isFocused = focused.value
    val rowHasFocus = LocalTabRowHasFocus.current
    val contentColor = when {
        isFocused && selected -> colors.focusedSelectedContentColor
        isFocused -> colors.focusedContentColor
        selected -> colors.selectedContentColor
        rowHasFocus -> colors.contentColor
        else -> colors.inactiveContentColor
    }
    Row(
        modifier = modifier.tvActivatable(
            focused = focused,
            enabled = true,
            onClick = onClick,
            role = Role.Tab,
            selected = selected,
            onFocused = onFocus,
        ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}
