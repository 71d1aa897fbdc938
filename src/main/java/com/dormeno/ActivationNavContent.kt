/*
 * Shows the activation route and turns what activation reports into shared Compose state and
 * navigation. `invoke` builds remembered callbacks that write the channel list, expiry dates and
 * MAC address into the `MutableState` holders given to the constructor. It passes them with the
 * controller to `ActivationScreen`. Once channels arrive, the stored last main destination picks
 * the next route, and activation is removed from the back stack.
 */
package com.dormeno

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ActivationScreen
import com.dormeno.player.ContinueTab
import com.dormeno.player.PlaylistLockReason

/**
 * Contenuto della rotta `"activation"`: mostra [ActivationScreen] con le callback di completamento
 * (caricamento canali) e di aggiornamento stato (scadenze, MAC).
 */
internal class ActivationNavContent(
    private val activationFlowController: ActivationFlowController,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val navController: NavHostController,
    private val channels: MutableState<List<Channel>>,
    private val fullChannelsLoaded: MutableState<Boolean>,
    private val continueInitialTab: MutableState<ContinueTab>,
    private val isTransitioningFromActivation: MutableState<Boolean>,
    private val expiresAt: MutableState<String?>,
    private val playlistExpiresAt: MutableState<String?>,
    private val playlistLockReason: MutableState<PlaylistLockReason?>,
    private val macAddress: MutableState<String?>,
    private val directOpenSettled: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on the store and the nav controller, so the lambda is rebuilt only when either
        // changes; the state holders come from the constructor.
        val onChannelsLoaded: (List<Channel>) -> Unit = remember(lastMainDestinationStore, navController) {
            { loaded ->
                channels.value = loaded
                fullChannelsLoaded.value = true
                val lastDest = lastMainDestinationStore.readLastMainDestination()
                // For example, a stored "series" gives `ContinueTab.SERIES` and route "continue",
                // while null or any other value gives "channels".
                val tab = when (lastDest) {
                    "movies" -> ContinueTab.MOVIES
                    "series" -> ContinueTab.SERIES
                    else -> null
                }
                val restoreRoute = if (tab != null) {
                    // The tab is written only on the "continue" path and before navigating, so
                    // "channels" leaves the previous tab untouched.
                    continueInitialTab.value = tab
                    "continue"
                } else {
                    "channels"
                }
                // Raised just before navigating; nothing in this class resets it.
                isTransitioningFromActivation.value = true
                navController.navigate(restoreRoute) {
                    // `inclusive` also pops "activation" itself, so Back from the restored screen
                    // cannot return to activation.
                    popUpTo("activation") { inclusive = true }
                }
            }
        }
        val onExpiresAt: (String?) -> Unit = remember { { date -> expiresAt.value = date } }
        val onPlaylistExpiresAt: (String?) -> Unit = remember { { date -> playlistExpiresAt.value = date } }
        // Every expiry reported through this callback uses the `EXPIRED` reason.
        val onPlaylistExpired: () -> Unit = remember(navController) {
            { navController.goToPlaylistExpired(playlistLockReason, PlaylistLockReason.EXPIRED) }
        }
        val onMacAddress: (String?) -> Unit = remember { { mac -> macAddress.value = mac } }
// `directOpenSettled.value` is read during composition, so a change to it recomposes this screen
// with the new value.
ActivationScreen(
            controller = activationFlowController,
            onChannelsLoaded = onChannelsLoaded,
            onExpiresAtLoaded = onExpiresAt,
            onPlaylistExpiresAtLoaded = onPlaylistExpiresAt,
            onPlaylistExpired = onPlaylistExpired,
            onMacAddressLoaded = onMacAddress,
            startImmediately = directOpenSettled.value,
        )
    }
}
