/*
 * Re-checks activation for the no-playlist screen and routes the outcome into Compose state and
 * screen callbacks. refreshNoPlaylistState and the after-switch function both end in
 * reloadNoPlaylistState. A thrown server check falls back to the local cache. The loading flag
 * covers the whole call.
 */
package com.dormeno.player

import android.util.Log
import androidx.compose.runtime.MutableState

import com.dormeno.data.PlaylistSummary
import com.dormeno.parser.Channel

/**
 * Passes every argument unchanged to reloadNoPlaylistState.
 */
suspend fun refreshNoPlaylistState(
    controller: ActivationFlowController,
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

/**
 * Checks the activation again from the no-playlist screen. When the backend cannot be reached the
 * cached activation is used, as in the screen's own polling loop; with no cache the state becomes
 * Waiting. A failure while listing playlists is only logged.
 */
suspend fun reloadNoPlaylistState(
    controller: ActivationFlowController,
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
    // Set before any backend call; the finally block clears it on every exit, including the early
    // return after a cache hit and any caught failure.
    noPlaylistLoading.value = true
    try {
        val newState = try {
            // Any exception here, not only a network one, leads to the cache lookup below.
            controller.checkActivationOrThrow()
        } catch (e: Exception) {
            Log.w("ActivationScreen", "Falha ao verificar ativacao com o servidor, tentando cache local", e)
            val cached = controller.loadCachedActivation()
            if (cached != null) {
                state.value = cached
                applyCachedActivation(cached, onExpiresAtLoaded, onPlaylistExpiresAtLoaded, onMacAddressLoaded, onChannelsLoaded, macAddressState)
                // Returns before the when below: the cached value is Activated, so no playlist
                // listing or expiry handling runs for it.
                return
            }
            // With no cache, Waiting becomes the new state and falls to the else branch, so no
            // callback fires.
            ActivationFlowState.Waiting
        }
        state.value = newState
        when (newState) {
            is ActivationFlowState.Activated ->
                applyActivatedState(newState, onExpiresAtLoaded, onPlaylistExpiresAtLoaded, onMacAddressLoaded, onChannelsLoaded, macAddressState)
            is ActivationFlowState.NoPlaylistSelected ->
                noPlaylistPlaylists.value = controller.listAvailablePlaylists()
            is ActivationFlowState.PlaylistExpired ->
                applyPlaylistExpired(newState, onPlaylistExpiresAtLoaded, onPlaylistExpired)
            else -> Unit
        }
    } catch (e: Exception) {
        // Also catches exceptions thrown by the callbacks in the other branches; none of them is
        // rethrown.
        Log.w("ActivationScreen", "Falha ao recarregar playlists disponiveis", e)
    } finally {
        noPlaylistLoading.value = false
    }
}
