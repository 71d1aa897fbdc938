/*
 * Pairs a navigation route string with its label and vector icon.
 */
package com.dormeno.player

import androidx.compose.ui.graphics.vector.ImageVector

data class NavDestination(val route: String, val label: String, val icon: ImageVector)
