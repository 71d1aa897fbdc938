/*
 * Renders the same ChangePlaylistScreen as the unlocked route, but with a lock reason and no
 * onClose handler. The MAC and expiry are read from shared states.
 */
package com.dormeno

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dormeno.data.FavoritesDao
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ChangePlaylistScreen
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.PlaylistLockReason

@Composable
internal fun LockedChangePlaylistRoute(
    macAddressState: MutableState<String?>,
    activationFlowController: ActivationFlowController,
    lockReasonState: MutableState<PlaylistLockReason?>,
    playlistExpiresAtState: MutableState<String?>,
    favoritesDao: FavoritesDao,
    progressRepository: PlaybackProgressRepository
) {
    // A null lockReasonState falls back to PlaylistLockReason.INVALID, so the screen always gets a
    // non-null reason, even before one is set.
    ChangePlaylistScreen(
        controller = activationFlowController,
        deviceKey = activationFlowController.deviceKey(),
        macAddress = macAddressState.value,
        favoritesDao = favoritesDao,
        progressRepository = progressRepository,
        lockReason = lockReasonState.value ?: PlaylistLockReason.INVALID,
        expiresAtIso = playlistExpiresAtState.value
    )
}
