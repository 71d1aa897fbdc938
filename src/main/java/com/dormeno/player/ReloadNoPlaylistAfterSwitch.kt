/*
 * Switches the controller to the chosen playlist, then runs the full no-playlist reload so the
 * state, callbacks and playlist list reflect the new selection.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState

import com.dormeno.data.PlaylistSummary
import com.dormeno.parser.Channel

suspend fun reloadNoPlaylistAfterSwitch(
    controller: ActivationFlowController,
    playlist: PlaylistSummary,
    onExpiresAtLoaded: (String?) -> Unit,
    onPlaylistExpiresAtLoaded: (String?) -> Unit,
    onMacAddressLoaded: (String?) -> Unit,
    onChannelsLoaded: (List<Channel>) -> Unit,
    onPlaylistExpired: () -> Unit,
    noPlaylistLoading: MutableState<Boolean>,
    state: MutableState<ActivationFlowState>,
    macAddressState: MutableState<String?>,
    noPlaylistPlaylists: MutableState<List<PlaylistSummary>>
) {
    // The switch is awaited before the reload starts, so the activation check sees the new
    // playlist. If it throws, no reload runs and noPlaylistLoading is never touched.
    controller.switchPlaylist(playlist.id)
    reloadNoPlaylistState(
        controller,
        onExpiresAtLoaded,
        onPlaylistExpiresAtLoaded,
        onMacAddressLoaded,
        onChannelsLoaded,
        onPlaylistExpired,
        noPlaylistLoading,
        state,
        macAddressState,
        noPlaylistPlaylists
    )
}
