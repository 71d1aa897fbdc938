/*
 * Shows the trailer route. It reads the video id argument from the back-stack entry and plays it
 * in the trailer player, whose back action pops the navigation stack.
 */
package com.dormeno

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.player.TrailerPlayerScreen

/**
 * Trailer route body for the `NavHost`.
 */
class TrailerRouteContent(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // A missing argument reaches the player as an empty string, never as null.
            val videoId = backStackEntry.arguments?.getString("videoId").orEmpty()
            // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean
            // result.
            val onBackClick = remember(navController) { { navController.popBackStack(); Unit } }
            TrailerPlayerScreen(videoId = videoId, onBack = onBackClick)
        }
    }
