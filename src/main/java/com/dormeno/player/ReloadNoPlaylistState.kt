package com.dormeno.player

import androidx.compose.runtime.MutableState

import com.dormeno.data.PlaylistSummary
import com.dormeno.parser.Channel

/**
 * Passes every argument unchanged, in the same order, to reloadNoPlaylistState and adds no
 * behaviour of its own. It suspends until that reload finishes.
 */
suspend fun refreshNoPlaylistState(
    controller: ActivationFlowController,
    onExpiresAtLoaded: (String) -> Unit,
    onPlaylistExpiresAtLoaded: (String) -> Unit,
    onMacAddressLoaded: (String) -> Unit,
    onChannelsLoaded: (List<Channel>) -> Unit,
    onPlaylistExpired: () -> Unit,
    noPlaylistLoading: MutableState<Boolean>,
    state: MutableState<ActivationFlowState>,
    macAddressState: MutableState<String>,
    noPlaylistPlaylists: MutableState<List<PlaylistSummary>>
) {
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
