/*
 * Shows a device activation screen that checks with a controller until the device reaches a final
 * activation state, then reports the results to the caller through callbacks. When first composed
 * it fetches a MAC address on the IO dispatcher. If startImmediately is true it registers with the
 * controller and loops: each check result goes into the shared `state`, and the loop either
 * notifies the parent and stops, or waits and checks again. `state` alone decides what is drawn: a
 * playlist picker for NoPlaylistSelected, otherwise a card with progress, status text, MAC address
 * and device key.
 */
package com.dormeno.player

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormeno.data.PlaylistSummary
import com.dormeno.parser.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "ActivationScreen"
/**
 * Pause between checks in the Expired and Waiting states, so a waiting device is re-checked about
 * every five seconds plus the time each check takes.
 */
private const val POLL_INTERVAL_MS = 5000L

@Composable
fun ActivationScreen(
    controller: ActivationFlowController,
    onChannelsLoaded: (List<Channel>) -> Unit,
    onExpiresAtLoaded: (String?) -> Unit = {},
    onPlaylistExpiresAtLoaded: (String?) -> Unit = {},
    onPlaylistExpired: () -> Unit = {},
    onMacAddressLoaded: (String?) -> Unit = {},
    startImmediately: Boolean = true,
) {
    // Single source for which branch the Box renders; written by the polling loop and by the
    // picker's reload and select handlers.
    var state by remember { mutableStateOf<ActivationFlowState>(ActivationFlowState.Waiting) }
    // Only affects the status title of the card while the state is not Expired.
    var phase by remember {
        mutableStateOf(ActivationPhase.VERIFICANDO)
    }
    // Read from the controller once and kept for as long as this composable stays in composition.
    val deviceKey = remember { controller.deviceKey() }
    // Stays null until the fetch below finishes; while null the card omits the MAC row and
    // callbacks fall back to the server value.
    var macAddress by remember { mutableStateOf<String?>(null) }
    var noPlaylistPlaylists by remember { mutableStateOf<List<PlaylistSummary>>(emptyList()) }
    var noPlaylistLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once when the screen enters composition; the fetch runs on the
    // IO dispatcher so it does not block the main thread.
    LaunchedEffect(Unit) {
        macAddress = withContext(Dispatchers.IO) { fetchMacAddress(controller) }
    }

    // Keyed on startImmediately, so a later change cancels any running loop and relaunches it; a
    // false value returns before anything is registered or polled.
    LaunchedEffect(startImmediately) {
        if (!startImmediately) return@LaunchedEffect

        // Called once per launch of this effect, before the first check.
        controller.register()
        while (true) {
            // Reset on every pass so the title goes back to verifying after a waiting pause or an
            // earlier playlist-loading phase.
            phase = ActivationPhase.VERIFICANDO
            val result = try {
                // The lambda lets the controller switch the title to playlist loading partway
                // through a check; that phase holds until the next pass resets it.
                controller.checkActivationOrThrow {
                    phase = ActivationPhase.CARREGANDO_PLAYLIST
                }
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao verificar ativacao com o servidor, tentando cache local", e)
                // On a failed check the cached activation is used if there is one; with no cache
                // the result is Waiting, so polling simply continues.
                controller.loadCachedActivation()
                    ?: ActivationFlowState.Waiting
            }
            state = result

            // Activated, NoPlaylistSelected and PlaylistExpired end the loop; only Expired and
            // Waiting lead to another pass after the delay.
            when (result) {
                is ActivationFlowState.Activated -> {
                    // notify parent on main thread
                    withContext(Dispatchers.Main) {
                        onExpiresAtLoaded(result.expiresAt)
                        onPlaylistExpiresAtLoaded(result.playlistExpiresAt)
                        // Prefers the MAC address returned with the activation and falls back to
                        // the locally fetched one, which may still be null if that fetch has not
                        // finished.
                        onMacAddressLoaded(result.macAddress ?: macAddress)
                        // Channels are delivered last, after the expiry values and MAC address
                        // have been reported.
                        onChannelsLoaded(result.channels)
                    }
                    return@LaunchedEffect
                }
                is ActivationFlowState.NoPlaylistSelected -> {
                    // No callbacks here; the state change triggers the effect below, which loads
                    // the playlists the picker shows.
                    return@LaunchedEffect
                }
                is ActivationFlowState.PlaylistExpired -> {
                    withContext(Dispatchers.Main) {
                        onPlaylistExpiresAtLoaded(result.playlistExpiresAt)
                        onPlaylistExpired()
                    }
                    return@LaunchedEffect
                }
                is ActivationFlowState.Expired -> { delay(POLL_INTERVAL_MS) }
                // Sets AGUARDANDO before the pause so the title shows waiting during it; Expired
                // leaves the phase alone because the card shows the expired title instead.
                ActivationFlowState.Waiting -> {
                    phase = ActivationPhase.AGUARDANDO
                    delay(POLL_INTERVAL_MS)
                }
            }
        }
    }

    // Fetch playlists list whenever entering NoPlaylistSelected state
    LaunchedEffect(state is ActivationFlowState.NoPlaylistSelected) {
        if (state is ActivationFlowState.NoPlaylistSelected) {
            // A failed listing is logged and turns into an empty list rather than keeping the
            // previous one.
            noPlaylistPlaylists = try { controller.listAvailablePlaylists() }
                catch (e: Exception) { Log.w(TAG, "Falha ao listar playlists disponiveis", e); emptyList() }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            is ActivationFlowState.NoPlaylistSelected ->
                NoPlaylistScreen(
                    deviceKey = deviceKey,
                    macAddress = macAddress,
                    playlists = noPlaylistPlaylists,
                    isLoading = noPlaylistLoading,
                    onReload = {
                        scope.launch {
                            // Set here and cleared in finally, so the picker's loading flag resets
                            // whether the call succeeds or throws.
                            noPlaylistLoading = true
                            try {
                                // Unlike the polling loop, a failure here has no cached fallback:
                                // it is only logged and the state stays as it was.
                                val newState = controller.checkActivation()
                                // Assigned before the callbacks run; any state other than
                                // NoPlaylistSelected switches the Box to the card branch.
                                state = newState
                                when (newState) {
                                    is ActivationFlowState.Activated -> {
                                        onExpiresAtLoaded(newState.expiresAt)
                                        onPlaylistExpiresAtLoaded(newState.playlistExpiresAt)
                                        onMacAddressLoaded(newState.macAddress ?: macAddress)
                                        onChannelsLoaded(newState.channels)
                                    }
                                    is ActivationFlowState.NoPlaylistSelected ->
                                        noPlaylistPlaylists = controller.listAvailablePlaylists()
                                    is ActivationFlowState.PlaylistExpired -> {
                                        onPlaylistExpiresAtLoaded(newState.playlistExpiresAt)
                                        onPlaylistExpired()
                                    }
                                    else -> Unit
                                }
                            } catch (e: Exception) { Log.w(TAG, "Falha ao recarregar playlists disponiveis", e) }
                            finally { noPlaylistLoading = false }
                        }
                    },
                    onPlaylistSelected = { playlist ->
                        scope.launch {
                            noPlaylistLoading = true
                            try {
                                // Same handling as reload, but the controller is asked to activate
                                // the chosen playlist by its id.
                                val newState = controller.selectPlaylist(playlist.id)
                                state = newState
                                when (newState) {
                                    is ActivationFlowState.Activated -> {
                                        onExpiresAtLoaded(newState.expiresAt)
                                        onPlaylistExpiresAtLoaded(newState.playlistExpiresAt)
                                        onMacAddressLoaded(newState.macAddress ?: macAddress)
                                        onChannelsLoaded(newState.channels)
                                    }
                                    is ActivationFlowState.NoPlaylistSelected ->
                                        noPlaylistPlaylists = controller.listAvailablePlaylists()
                                    is ActivationFlowState.PlaylistExpired -> {
                                        onPlaylistExpiresAtLoaded(newState.playlistExpiresAt)
                                        onPlaylistExpired()
                                    }
                                    else -> Unit
                                }
                            } catch (e: Exception) { Log.w(TAG, "Falha ao selecionar playlist", e) }
                            finally { noPlaylistLoading = false }
                        }
                    }
                )
            else -> {
                // Remembered inside this branch, so the scroll position is discarded whenever the
                // picker is shown and recreated on return.
                val scrollState = rememberScrollState()
                // Re-scroll to bottom after MAC loads
                LaunchedEffect(macAddress) {
                    // Runs on first display and on every MAC change; it waits for up to five
                    // frames and scrolls to the current maximum after each, because the content
                    // height can keep growing over several frames once the MAC row appears.
                    repeat(5) { withFrameNanos { }; scrollState.scrollTo(scrollState.maxValue) }
                }
                Column(
                    modifier = Modifier.verticalScroll(scrollState),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.LiveTv,
                            contentDescription = null,
                            modifier = Modifier.padding(end = 10.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = "PlayerApp",
                            color = MaterialTheme.colorScheme.onBackground,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }

                    Spacer(Modifier.height(28.dp))

                    Card(
                        modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
                    ) {
                        // Non-null only in the Expired state; it hides the spinner and switches
                        // the title, its colour and its test tag.
                        val expired = state as? ActivationFlowState.Expired
                        Column(
                            modifier = Modifier.padding(40.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            if (expired == null) {
                                CircularProgressIndicator(
                                    modifier = Modifier.height(44.dp).width(44.dp),
                                    color = MaterialTheme.colorScheme.primary,
                                    strokeWidth = 4.dp,
                                )
                                Spacer(Modifier.height(20.dp))
                            }
                            // The expired title takes precedence; otherwise the phase picks one of
                            // three texts.
                            val statusTitle = expired?.let { "Assinatura expirada" }
                                ?: when (phase) {
                                    ActivationPhase.VERIFICANDO -> "Verificando ativação..."
                                    ActivationPhase.AGUARDANDO -> "Aguardando ativação..."
                                    ActivationPhase.CARREGANDO_PLAYLIST -> "Carregando playlist..."
                                }
                            Text(
                                text = statusTitle,
                                modifier = Modifier.testTag(
                                    if (expired != null) "activation_expired_text"
                                    else "activation_waiting_text",
                                ),
                                color = if (expired != null) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleLarge,
                            )

                            // Hidden only while the playlist is loading on a non-expired device;
                            // in every other case either the renewal message or the instructions
                            // are shown.
                            if (expired != null || phase != ActivationPhase.CARREGANDO_PLAYLIST) {
                                // Only the text before the first "T" of expiresAt is shown, so a
                                // timestamp of the form date-T-time is reduced to its date part; a
                                // value with no "T" is shown unchanged.
                                val statusMessage = expired?.let {
                                    "Sua assinatura expirou em ${it.expiresAt.substringBefore("T")}. " +
                                        "Entre em contato para renovar."
                                } ?: "Informe estes dados a quem for ativar o dispositivo:"
                                Text(
                                    text = statusMessage,
                                    modifier = Modifier
                                        .padding(top = 12.dp)
                                        .testTag("activation_instructions_text"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }

                            // Prefers the MAC address carried by an Activated state and otherwise
                            // uses the locally fetched one; the row is skipped when both are null.
                            val cardMac = (state as? ActivationFlowState.Activated)?.macAddress ?: macAddress
                            // Lets the user select and copy the MAC address and key shown to
                            // whoever activates the device.
                            SelectionContainer {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    if (cardMac != null) {
                                        LabeledValue("MAC", cardMac, "activation_mac_address_text")
                                        Spacer(Modifier.height(16.dp))
                                    }
                                    LabeledValue("Key", deviceKey, "activation_device_key_text")
                                }
                            }
                        }
                    }
                }
            }
        }
        // Aligned to the bottom-end corner of the Box and drawn after both branches, so it appears
        // over the picker and over the card.
        Text(
            text = "v1.1.0",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(12.dp)
                .testTag("activation_app_version"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Emits two Texts with no container of its own, so the calling Column stacks them; only the value
 * gets the test tag.
 */
@Composable
internal fun LabeledValue(label: String, value: String, testTag: String) {
    Text(
        text = label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        letterSpacing = 1.5.sp,
        style = MaterialTheme.typography.labelSmall,
    )
    Text(
        text = value,
        modifier = Modifier.testTag(testTag),
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        style = MaterialTheme.typography.headlineSmall,
    )
}
