/*
 * Renders ChangePlaylistScreen with the activation controller, its device key, the favorites and
 * progress stores, and the current MAC and expiry values. When the screen closes, focus is sent
 * back to the rail's voice requester.
 */
package com.dormeno

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dormeno.data.FavoritesDao
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ChangePlaylistScreen
import com.dormeno.player.PlaybackProgressRepository

@Composable
internal fun ChangePlaylistRoute(
    railVoiceFocusRequester: FocusRequester,
    activationFlowController: ActivationFlowController,
    favoritesDao: FavoritesDao,
    progressRepository: PlaybackProgressRepository,
    macAddressState: MutableState<String?>,
    playlistExpiresAtState: MutableState<String?>,
) {
    // No lockReason is passed, so the screen uses its own default. The locked route supplies an
    // explicit reason.
    ChangePlaylistScreen(
        controller = activationFlowController,
        deviceKey = activationFlowController.deviceKey(),
        macAddress = macAddressState.value,
        favoritesDao = favoritesDao,
        progressRepository = progressRepository,
        expiresAtIso = playlistExpiresAtState.value,
        onClose = {
            // The requester may not be attached yet.
            try {
                // If this throws IllegalStateException, the empty catch leaves focus where it was,
                // and onClose still returns normally.
                railVoiceFocusRequester.requestFocus()
            } catch (e: IllegalStateException) {
            }
        }
    )
}
