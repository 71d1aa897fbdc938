package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dormeno.player.PlaylistLockReason

/**
 * Opens the locked playlist screen for [reason]. Activation leaves the back stack, so Back does
 * not run the check again.
 */
internal fun NavHostController.goToPlaylistExpired(
    lockReasonState: MutableState<PlaylistLockReason?>,
    reason: PlaylistLockReason,
) {
    lockReasonState.value = reason
    navigate("playlist-expired") {
        popUpTo("activation") { inclusive = true }
        launchSingleTop = true
    }
}
