/*
 * Forwards each field of an Activated result to the screen through its callbacks, in order: expiry
 * date, playlist expiry, MAC address, then channels.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState

import com.dormeno.parser.Channel

/**
 * macAddressState is only read here; the chosen MAC reaches the screen solely through
 * onMacAddressLoaded.
 */
fun applyActivatedState(
    result: ActivationFlowState.Activated,
    onExpiresAtLoaded: (String?) -> Unit,
    onPlaylistExpiresAtLoaded: (String?) -> Unit,
    onMacAddressLoaded: (String?) -> Unit,
    onChannelsLoaded: (List<Channel>) -> Unit,
    macAddressState: MutableState<String?>
) {
    onExpiresAtLoaded(result.expiresAt)
    onPlaylistExpiresAtLoaded(result.playlistExpiresAt)
    // Falls back to the MAC address already held by the screen
    onMacAddressLoaded(result.macAddress ?: macAddressState.value)
    onChannelsLoaded(result.channels)
}
