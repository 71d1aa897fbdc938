package com.dormeno

import androidx.navigation.NavHostController

/**
 * Opens a section of the rail or bottom bar as the only entry of the back stack, so Back there
 * asks whether to exit.
 */
internal fun NavHostController.navigateToTopLevelRoute(route: String) {
    navigate(route) {
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
    }
}
