/*
 * Hosts voice search. When VoiceSearchScreen delivers a command, the route copies its query into
 * the matching screen's search state and marks voice search as blocking. It then navigates to the
 * command's route and removes the voice-search entry from the back stack. The keyboard request id
 * is read on each composition, so a new id reaches the screen.
 */
package com.dormeno

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dormeno.player.VoiceSearchCommand
import com.dormeno.player.VoiceSearchScreen

@Composable
fun AnimatedContentScope.VoiceSearchRoute(
    @Suppress("UNUSED_PARAMETER") navBackStackEntry: NavBackStackEntry,
    navController: NavHostController,
    voiceSearchKeyboardRequestId: MutableState<Int>,
    voiceSearchBlocking: MutableState<Boolean>,
    channelsVoiceSearchQuery: MutableState<String>,
    selectedMovieMediaId: MutableState<String?>,
    moviesSearchQuery: MutableState<String>,
    selectedSeriesShowKey: MutableState<String?>,
    seriesSearchQuery: MutableState<String>
) {
    val requestId = voiceSearchKeyboardRequestId.value
    // The callback is recreated only when navController changes, and the state holders are
    // captured by reference, so its writes still reach the shared state.
    val onCommand = remember(navController) {
        { command: VoiceSearchCommand ->
            voiceSearchBlocking.value = true
            // Only these three routes get their state prepared, and any other route string is
            // still navigated to without a query being set.
            when (command.route) {
                "movies" -> {
                    selectedMovieMediaId.value = null
                    moviesSearchQuery.value = command.query
                }
                "series" -> {
                    selectedSeriesShowKey.value = null
                    seriesSearchQuery.value = command.query
                }
                "channels" -> channelsVoiceSearchQuery.value = command.query
            }
            // Popping voice-search inclusively means Back from the target skips the voice screen,
            // and launchSingleTop avoids stacking a second copy of a target already on top.
            navController.navigate(command.route) {
                popUpTo("voice-search") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    VoiceSearchScreen(
        keyboardRequestId = requestId,
        onCommandReady = onCommand
    )
}
