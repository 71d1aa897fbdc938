// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves:
// only the members this app calls, drawn with Compose foundation/material3.
// Card: a clickable surface whose content is a Column, with its colours, scale and shape and their
// defaults.
package androidx.tv.material3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role

@Immutable
class CardColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

/** Scale of the card at rest ([scale]) and while focused ([focusedScale]). */
@Immutable
class CardScale(
    val scale: Float,
    val focusedScale: Float,
)

/** Shape the card is filled and clipped to. */
@Immutable
class CardShape(
    val shape: Shape,
)

object CardDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
    ): CardColors = CardColors(
        containerColor = containerColor,
        contentColor = contentColor,
        focusedContainerColor = focusedContainerColor,
        focusedContentColor = focusedContentColor,
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
    ): CardScale = CardScale(scale = scale, focusedScale = focusedScale)

    @Composable
    fun shape(
        shape: Shape = androidx.compose.material3.MaterialTheme.shapes.medium,
    ): CardShape = CardShape(shape = shape)
}

/** D-pad Enter/center on the focused card calls [onClick]. */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CardShape = CardDefaults.shape(),
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val isFocused = focused.value
    SurfaceBox(
        modifier = modifier,
        interaction = Modifier.tvActivatable(
            focused = focused,
            enabled = true,
            onClick = onClick,
            role = Role.Button,
        ),
        scale = if (isFocused) scale.focusedScale else scale.scale,
        shape = shape.shape,
        containerColor = if (isFocused) colors.focusedContainerColor else colors.containerColor,
        contentColor = if (isFocused) colors.focusedContentColor else colors.contentColor,
    ) {
        Column(content = content)
    }
}
