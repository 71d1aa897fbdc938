/*
 * Renders one navigation item per PlayerAppDestinations entry. The item whose route equals
 * currentRoute is marked selected, and taps report that item's route through
 * onDestinationSelected.
 */
package com.dormeno.player

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

/**
 * The side rail's destinations as a bottom bar, for compact layouts; a pending route shows a
 * spinner and cannot be chosen.
 */
@Composable
fun BottomNavigationBar(
    currentRoute: String,
    onDestinationSelected: (String) -> Unit,
    pendingRoutes: Set<String>,
) {
    // The bar and each item carry test tags; an item's tag is "bottom_nav_" followed by its route.
    NavigationBar(modifier = Modifier.testTag("bottom_nav")) {
        PlayerAppDestinations.forEach { d ->
            val isLoading = d.route in pendingRoutes
            // A pending item is disabled, so it takes no click while its route is in
            // pendingRoutes, though it can still show as selected.
            NavigationBarItem(
                selected = d.route == currentRoute,
                onClick = { onDestinationSelected(d.route) },
                enabled = !isLoading,
                icon = {
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else {
                        // There is no content description because the text label below names the
                        // item.
                        Icon(d.icon, contentDescription = null)
                    }
                },
                label = { Text(d.label, maxLines = 1) },
                modifier = Modifier.testTag("bottom_nav_" + d.route),
            )
        }
    }
}
