// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves:
// only the members this app calls, drawn with Compose foundation/material3.
// Surface: the clickable and the selectable form, with their colour sets and defaults. Focus and
// selection pick the container and content colours; focus scales the surface up.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role

/** Scale of a focused Surface; an unfocused one keeps its size. */
private const val SurfaceFocusedScale = 1.1f

/**
 * Holds only the rest and focused colours, unlike tv-material's ClickableSurfaceColors, which also
 * holds pressed and disabled colours.
 */
@Immutable
class ClickableSurfaceColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

object ClickableSurfaceDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
    ): ClickableSurfaceColors = ClickableSurfaceColors(
        containerColor = containerColor,
        contentColor = contentColor,
        focusedContainerColor = focusedContainerColor,
        focusedContentColor = focusedContentColor,
    )
}

@Immutable
class SelectableSurfaceColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val selectedContainerColor: Color,
    val selectedContentColor: Color,
    val focusedSelectedContainerColor: Color,
    val focusedSelectedContentColor: Color,
)

object SelectableSurfaceDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
        selectedContainerColor: Color = MaterialTheme.colorScheme.secondaryContainer,
        selectedContentColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
        focusedSelectedContainerColor: Color = focusedContainerColor,
        focusedSelectedContentColor: Color = focusedContentColor,
    ): SelectableSurfaceColors = SelectableSurfaceColors(
        containerColor = containerColor,
        contentColor = contentColor,
        focusedContainerColor = focusedContainerColor,
        focusedContentColor = focusedContentColor,
        selectedContainerColor = selectedContainerColor,
        selectedContentColor = selectedContentColor,
        focusedSelectedContainerColor = focusedSelectedContainerColor,
        focusedSelectedContentColor = focusedSelectedContentColor,
    )
}

/** Clickable surface: D-pad Enter/center on the focused surface calls [onClick]. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val isFocused = focused.value
    // Only focus changes the look here: unlike tv-material's Surface, pressing and a false enabled
    // pick no colours of their own and pressing does not rescale. The shape is always the
    // material3 medium shape, with no shape, scale, border or glow argument.
    SurfaceBox(
        modifier = modifier,
        interaction = Modifier.tvActivatable(
            focused = focused,
            enabled = enabled,
            onClick = onClick,
            role = Role.Button,
        ),
        scale = if (isFocused) SurfaceFocusedScale else 1f,
        shape = androidx.compose.material3.MaterialTheme.shapes.medium,
        containerColor = if (isFocused) colors.focusedContainerColor else colors.containerColor,
        contentColor = if (isFocused) colors.focusedContentColor else colors.contentColor,
        content = content,
    )
}

/**
 * Selectable surface: [selected] picks the selected colours, focus the focused ones, both together
 * the focused-selected ones. D-pad Enter/center on the focused surface calls [onClick].
 */
@Composable
fun Surface(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SelectableSurfaceColors = SelectableSurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val isFocused = focused.value
    val containerColor = when {
        isFocused && selected -> colors.focusedSelectedContainerColor
        isFocused -> colors.focusedContainerColor
        selected -> colors.selectedContainerColor
        else -> colors.containerColor
    }
    val contentColor = when {
        isFocused && selected -> colors.focusedSelectedContentColor
        isFocused -> colors.focusedContentColor
        selected -> colors.selectedContentColor
        else -> colors.contentColor
    }
    SurfaceBox(
        modifier = modifier,
        interaction = Modifier.tvActivatable(
            focused = focused,
            enabled = enabled,
            onClick = onClick,
            role = Role.Button,
            selected = selected,
        ),
        scale = if (isFocused) SurfaceFocusedScale else 1f,
        shape = androidx.compose.material3.MaterialTheme.shapes.medium,
        containerColor = containerColor,
        contentColor = contentColor,
        content = content,
    )
}

/** Shared drawing of Surface and Card: caller modifier, focus/key node, scale, clipped fill. */
@Composable
internal fun SurfaceBox(
    modifier: Modifier,
    interaction: Modifier,
    scale: Float,
    shape: Shape,
    containerColor: Color,
    contentColor: Color,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .then(interaction)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                this.shape = shape
                clip = true
            }
            .background(containerColor, shape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}
