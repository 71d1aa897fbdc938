package com.dormeno.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Text on the dialog buttons. */
val PlayerAppTextPrimary = Color(0xFFECEFF1)

/** Section titles on the settings screens. */
val PlayerAppSectionHeader = Color(0xFF90CAF9)

/**
 * Dark scheme for the TV: selection uses the blue primary pair, focus the amber secondary pair,
 * so a focused item stands apart from a selected one.
 */
private val PlayerAppColors = darkColorScheme(
    primary = Color(0xFF1E88E5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF0D47A1),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFFFFB300),
    onSecondary = Color.Black,
    background = Color(0xFF101418),
    onBackground = Color(0xFFECEFF1),
    surface = Color(0xFF1C2228),
    onSurface = Color(0xFFECEFF1),
    surfaceVariant = Color(0xFF2A323A),
    onSurfaceVariant = Color(0xFFB0BEC5),
    outline = Color(0xFF607D8B),
    error = Color(0xFFE53935),
)

@Composable
fun PlayerAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PlayerAppColors, content = content)
}

/** The same scheme for the TV Material components, whose colours read the enclosing theme. */
@Composable
fun PlayerAppTvTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PlayerAppColors, content = content)
}
