/*
 * Forwards a cached Activated value the same way applyActivatedState does; reloadNoPlaylistState
 * uses it when the server check throws and a local cache exists.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState

import com.dormeno.parser.Channel

fun applyCachedActivation(
    cached: ActivationFlowState.Activated,
    onExpiresAtLoaded: (String?) -> Unit,
    onPlaylistExpiresAtLoaded: (String?) -> Unit,
    onMacAddressLoaded: (String?) -> Unit,
    onChannelsLoaded: (List<Channel>) -> Unit,
    macAddressState: MutableState<String?>
) {
    onExpiresAtLoaded(cached.expiresAt)
    onPlaylistExpiresAtLoaded(cached.playlistExpiresAt)
    // Falls back to the MAC address already held by the screen
    onMacAddressLoaded(cached.macAddress ?: macAddressState.value)
    onChannelsLoaded(cached.channels)
}
