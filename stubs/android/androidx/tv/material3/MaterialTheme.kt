// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves:
// only the members this app calls, drawn with Compose foundation/material3.
// MaterialTheme here reads the colours and type of the enclosing
// androidx.compose.material3.MaterialTheme; LocalContentColor is this package's own local, set by
// the stand-in Surface, Card and Tab for their content.
package androidx.tv.material3

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** Content colour that the stand-in Surface, Card and Tab provide to their content. */
val LocalContentColor: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Black }

/** Theme values, taken from the enclosing Compose material3 theme. */
object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable
        @ReadOnlyComposable
        get() = androidx.compose.material3.MaterialTheme.colorScheme

    val typography: Typography
        @Composable
        @ReadOnlyComposable
        get() = androidx.compose.material3.MaterialTheme.typography
}
