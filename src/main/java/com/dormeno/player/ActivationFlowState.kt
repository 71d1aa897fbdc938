/*
 * A sealed set of activation-flow states. Only Activated carries the parsed channel list. The
 * other states carry at most an expiry string, which Expired and PlaylistExpired require to be
 * non-null.
 */
package com.dormeno.player

import com.dormeno.parser.Channel

sealed interface ActivationFlowState {
    data object Waiting : ActivationFlowState
    data class NoPlaylistSelected(val expiresAt: String?) : ActivationFlowState
    data class Activated(
        val channels: List<Channel>,
        val expiresAt: String? = null,
        val playlistExpiresAt: String? = null,
        val macAddress: String? = null,
        val playlistChanged: Boolean = false
    ) : ActivationFlowState
    data class Expired(val expiresAt: String) : ActivationFlowState
    data class PlaylistExpired(val playlistExpiresAt: String) : ActivationFlowState
}
