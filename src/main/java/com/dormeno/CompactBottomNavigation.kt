package com.dormeno

import androidx.compose.runtime.Composable
import com.dormeno.player.BottomNavigationBar

/**
 * Bottom navigation bar, shown only in compact layouts while navigation is visible.
 */
@Composable
internal fun CompactBottomNavigation(
    isCompact: Boolean,
    showNavigation: Boolean,
    railHighlightRoute: String,
    onDestinationSelected: (String) -> Unit,
    pendingRoutes: Set<String>
) {
    // When either flag is false, nothing is composed and no space is reserved for the bar.
    if (isCompact && showNavigation) {
        BottomNavigationBar(
            currentRoute = railHighlightRoute,
            onDestinationSelected = onDestinationSelected,
            pendingRoutes = pendingRoutes
        )
    }
}
