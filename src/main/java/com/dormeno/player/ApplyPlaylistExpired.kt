/*
 * Reports the playlist's expiry date first, then signals that it has expired.
 */
package com.dormeno.player

fun applyPlaylistExpired(
    result: ActivationFlowState.PlaylistExpired,
    onPlaylistExpiresAtLoaded: (String) -> Unit,
    onPlaylistExpired: () -> Unit
) {
    onPlaylistExpiresAtLoaded(result.playlistExpiresAt)
    onPlaylistExpired()
}
