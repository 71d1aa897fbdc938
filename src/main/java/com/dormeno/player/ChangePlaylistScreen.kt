/*
 * Lets a user with a D-pad pick another registered playlist, confirm the switch, and ask the
 * server whether the current playlist changed. It also shows the device identification card. The
 * composable keeps all screen state in MutableState holders and passes the holders themselves to
 * plain functions (selectPlaylist, verifyCurrentPlaylist). Those functions launch coroutines in
 * the composable's scope and write results back, so recomposition picks them up. Effects load the
 * list and the active id on entry, tick the verify cooldown, and poll the provider while the
 * screen is shown for a lock. Every outcome message goes through showMessage, which sets both the
 * status line and the dialog. Rows and the verify button consume the arrow keys and move focus
 * between themselves explicitly.
 */
package com.dormeno.player

import android.util.Log
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dormeno.clearOrphanedDataAfterPlaylistChange
import com.dormeno.data.FavoritesDao
import com.dormeno.data.PlaylistSummary
import com.dormeno.data.formatExpiryDate
import com.dormeno.ui.theme.PlayerAppSectionHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag passed to every Log.w call in this screen.
 */
private const val TAG = "ChangePlaylistScreen"

/** Mensagem curta exibida quando a playlist foi atualizada. */
private const val PLAYLIST_UPDATED_MESSAGE = "A playlist foi atualizada. Feche o app e abra novamente."

/** Mensagem exibida quando a playlist não mudou. */
private const val PLAYLIST_UNCHANGED_MESSAGE = "Sua playlist não mudou. Aguarde 1 minuto para tentar novamente."

/** Mensagem exibida após trocar de playlist. */
private const val SWITCHED_MESSAGE = "Playlist alterada. Feche o app e abra novamente para acessar."

/** Mensagem exibida quando a troca de playlist falha. */
private const val SWITCH_FAILED_MESSAGE = "Não foi possível trocar de playlist agora. Tente novamente em instantes."

/** Mensagem exibida quando o provedor volta a responder na tentativa em segundo plano. */
private const val PROVIDER_BACK_MESSAGE = "O provedor da sua playlist voltou a responder! Feche o app e abra novamente para acessar."

/** Mensagem de erro de rede no "Verificar playlist atual". */
private const val VERIFY_FAILED_MESSAGE = "Não foi possível verificar agora (falha de rede). Tente de novo."

/** Intervalo, em milissegundos, entre tentativas automáticas de recuperar o provedor em segundo plano. */
private const val PROVIDER_AUTO_RETRY_INTERVAL_MS = 45_000L

/** Mensagem curta quando a playlist já está em uso. */
private const val ALREADY_IN_USE_MESSAGE = "Esta playlist já está em uso."

/** Segundos a aguardar entre disparos do "Verificar playlist atual" (antiabuso). */
private const val VERIFY_COOLDOWN_SECONDS = 60

/** Explicação do travamento por VENCIMENTO. */
private const val EXPIRED_LOCK_TITLE = "Sua playlist expirou"
/**
 * Shown only when lockReason is EXPIRED; any other non-null reason gets the INVALID texts instead.
 */
private const val EXPIRED_LOCK_EXPLANATION =
    "Enquanto ela estiver vencida não há conteúdo para carregar. Renove com o seu fornecedor, ou " +
        "escolha abaixo outra playlist já cadastrada e feche e abra o app novamente."

/** Explicação do travamento quando o fornecedor não devolve conteúdo. */
private const val INVALID_LOCK_TITLE = "Sua playlist não está funcionando"
/**
 * Used for every non-null lockReason other than EXPIRED.
 */
private const val INVALID_LOCK_EXPLANATION =
    "O fornecedor não devolveu nenhum conteúdo para ela -- pode ter vencido, sido cancelada ou ter tido " +
        "as credenciais alteradas. Renove/verifique com o seu fornecedor, ou escolha abaixo outra playlist " +
        "já cadastrada e feche e abra o app novamente."

/**
 * Tela de troca de playlist: lista as playlists disponíveis, explica o travamento automático
 * (quando houver), permite verificar a playlist atual e mostra a identificação do dispositivo.
 */
@Composable
internal fun ChangePlaylistScreen(
    controller: ActivationFlowController,
    deviceKey: String,
    macAddress: String?,
    favoritesDao: FavoritesDao,
    progressRepository: PlaybackProgressRepository,
    /**
     * Por que esta tela está sendo exibida. null = troca voluntária; com valor = travamento
     * automático, com a explicação exibida acima da lista.
     */
    lockReason: PlaylistLockReason? = null,
    /** Validade da playlist (ISO), exibida no bloco de identificação quando conhecida. */
    expiresAtIso: String? = null,
    message: String? = null,
    onClose: (() -> Unit)? = null
) {
    // Playlists disponíveis para este aparelho. null = ainda carregando.
    var playlists by remember { mutableStateOf<List<PlaylistSummary>?>(null) }
    // Mensagem curta de status exibida na mesma Row do título.
    val statusMessageState = remember { mutableStateOf<String?>(null) }
    // The holder object is kept alongside the delegated read because helpers such as showMessage
    // need the MutableState itself. Coroutines that finish after a click can then still update the
    // header.
    val statusMessage by statusMessageState
    // Id da playlist atualmente ativa no servidor, para rotular o item correto na lista.
    val currentPlaylistIdState = remember { mutableStateOf<String?>(null) }
    // Written by the server lookup effect and by verifyCurrentPlaylist. selectPlaylist and the row
    // click read it to refuse re-selecting the active playlist.
    var currentPlaylistId by currentPlaylistIdState
    // ID da playlist cuja troca está em andamento, para feedback visual por item.
    val switchingPlaylistIdState = remember { mutableStateOf<String?>(null) }
    // Non-null while selectPlaylist's coroutine runs. selectPlaylist returns early while it is
    // set, so only one switch runs at a time, and the matching row shows a spinner.
    val switchingPlaylistId by switchingPlaylistIdState
    // ID da playlist já confirmada como disponível e que vai abrir o carregamento global.
    val pendingSwitchPlaylistIdState = remember { mutableStateOf<String?>(null) }
    // Set only after a successful switch. Nothing in this screen resets it, so that row keeps its
    // "Marcada para substituição" badge while the screen stays composed.
    val pendingSwitchPlaylistId by pendingSwitchPlaylistIdState
    // Keyed on the list size, so when playlists goes from null to a loaded list a fresh list is
    // built with one requester per row. For example, 3 playlists give requesters 0..2, which
    // matches the indices PlaylistOptionRow looks up. A null or empty list gives an empty list.
    val playlistRowFocusRequesters = remember(playlists?.size) {
        List(playlists?.size ?: 0) { FocusRequester() }
    }
    // Shared by the last row's Down handler and the verify button, so Down from the last row lands
    // on the button.
    val verifyButtonFocusRequester = remember { FocusRequester() }
    // "Verificar playlist atual" em andamento.
    val verifyingState = remember { mutableStateOf(false) }
    val verifying by verifyingState
    // Antiabuso do "Verificar playlist atual": contagem regressiva de segundos entre disparos.
    // Decrementada em LaunchedEffect a seguir.
    val verifyCooldownSecondsState = remember { mutableStateOf(0) }
    // Set to VERIFY_COOLDOWN_SECONDS only after an "unchanged" verification. The ticker effect
    // below counts it down to 0, which re-enables the button.
    var verifyCooldownSeconds by verifyCooldownSecondsState
    val scope = rememberCoroutineScope()
    // Non-null while the Sim/Não confirmation dialog is open. Tapping a non-current row sets it
    // instead of switching directly.
    val playlistPendingConfirmationState = remember { mutableStateOf<PlaylistSummary?>(null) }
    // Cleared by Sim, Não or dismiss. Sim clears it before starting the switch.
    var playlistPendingConfirmation by playlistPendingConfirmationState
    // Mensagem exibida num AlertDialog. null = sem dialog.
    val dialogMessageState = remember { mutableStateOf<String?>(null) }
    // Cleared by the dialog's OK button or by dismissing it. statusMessage keeps the same text.
    var dialogMessage by dialogMessageState

    // Tentativa de recuperar o provedor em segundo plano quando a tela foi aberta por um
    // travamento automático: tenta o provedor atual a cada [PROVIDER_AUTO_RETRY_INTERVAL_MS]
    // sem travar a UI. Se voltar, avisa o usuário (status + dialog). Não executa quando
    // lockReason == null.
    LaunchedEffect(lockReason) {
        // Only a locked screen polls. The effect is keyed on lockReason, so a new reason restarts
        // the loop, and leaving composition cancels it at the delay.
        if (lockReason == null) return@LaunchedEffect
        while (true) {
            // The delay comes before each attempt, so the first check happens 45 s after the
            // screen opens and then every 45 s.
            delay(PROVIDER_AUTO_RETRY_INTERVAL_MS)
            // An exception is logged and treated like an empty answer, so polling continues.
            val retry = try {
                controller.loadCachedCategories()
            } catch (error: Exception) {
                Log.w(TAG, "Falha ao tentar de novo em segundo plano (provedor)", error)
                null
            }
            // A null or empty category list means the provider is still down. The first non-empty
            // result shows PROVIDER_BACK_MESSAGE once and ends the loop.
            if (!retry.isNullOrEmpty()) {
                showMessage(statusMessageState, dialogMessageState, PROVIDER_BACK_MESSAGE)
                break
            }
        }
    }

    // Consulta as playlists disponíveis. Falha => lista vazia.
    LaunchedEffect(Unit) {
        // Runs once on first composition. Moving from null to a list swaps the spinner for the
        // rows or the empty text, and a failed call shows the empty text.
        playlists = try {
            controller.listAvailablePlaylists()
        } catch (error: Exception) {
            Log.w(TAG, "Falha ao listar playlists disponiveis", error)
            emptyList()
        }
    }

    // Resolve a playlist ativa no servidor para rotular o item correto na lista; se falhar,
    // usa o id conhecido localmente pelo controller.
    LaunchedEffect(Unit) {
        // The server answer wins. Only when that call throws is the controller's locally known id
        // used instead.
        currentPlaylistId = try {
            controller.activePlaylistIdFromServer()
        } catch (error: Exception) {
            Log.w(TAG, "Falha ao consultar playlist ativa")
            controller.currentPlaylistId()
        }
    }

    // Foco inicial no primeiro item da lista, assim que ela carrega.
    LaunchedEffect(playlists) {
        // Re-runs whenever playlists changes, and skips the loading (null) and empty cases.
        if (playlists.isNullOrEmpty()) return@LaunchedEffect
        // The requesters are remembered by list size, so in the same composition there is already
        // one per row and the first belongs to row 0.
        val firstPlaylistRequester = playlistRowFocusRequesters.firstOrNull() ?: return@LaunchedEffect
        firstPlaylistRequester.requestFocusWithRetry()
    }

    // Decrementa o cooldown do "Verificar playlist atual" a cada segundo enquanto houver
    // contador ativo.
    LaunchedEffect(verifyCooldownSeconds) {
        // Each run waits one second and decrements. The changed key relaunches the effect, which
        // forms a countdown: 60, 59, … 0, where it stops.
        if (verifyCooldownSeconds <= 0) return@LaunchedEffect
        delay(1_000L)
        verifyCooldownSeconds -= 1
    }

    // Shared by the column's verticalScroll and every row, so focusing row 0 can animate the list
    // back to the top.
    val scrollState = rememberScrollState()

    Row(
        modifier = Modifier.fillMaxSize().padding(24.dp),
    ) {
        // weight(1f) gives this column whatever width is left after the 280 dp identification
        // column.
        Column(
            modifier = Modifier.weight(1f).fillMaxSize().verticalScroll(scrollState),
        ) {
            // Cabeçalho: "Playlists disponíveis" + mensagem curta de status na mesma linha.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    style = MaterialTheme.typography.titleMedium,
                    color = PlayerAppSectionHeader,
                    text = "Playlists disponíveis",
                )
                // Appears once any message is written and stays until a later message replaces it.
                statusMessage?.let {
                    Text(
                        modifier = Modifier.testTag("change_playlist_status_message"),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                        text = it,
                    )
                }
            }

            // Explicação do travamento automático (vencimento vs. falha), logo acima da lista
            // de playlists. Não aparece quando lockReason == null.
            if (lockReason != null) {
                Spacer(Modifier.height(12.dp))
                // EXPIRED picks the expired title and text. Every other reason falls to the
                // invalid-playlist texts.
                val isExpired = lockReason == PlaylistLockReason.EXPIRED
                Column(
                    modifier = Modifier.testTag("change_playlist_expired_banner")
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.error.copy(alpha = 0.15f))
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Text(
                        text = if (isExpired) EXPIRED_LOCK_TITLE else INVALID_LOCK_TITLE,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = if (isExpired) EXPIRED_LOCK_EXPLANATION else INVALID_LOCK_EXPLANATION,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Copied to a local val so the null and empty checks smart-cast the delegated var.
            val availablePlaylists = playlists
            // null means the list call has not returned yet. An empty list covers both no
            // playlists and a failed call.
            if (availablePlaylists == null) {
                CircularProgressIndicator()
            } else if (availablePlaylists.isEmpty()) {
                Text("Nenhuma playlist alternativa cadastrada", modifier = Modifier.testTag("change_playlist_empty"))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // index serves both as the row's position in playlistRowFocusRequesters and to
                    // mark row 0 for scroll-to-top on focus.
                    availablePlaylists.forEachIndexed { index, pl ->
                        PlaylistOptionRow(
                            pl,
                            // Rotula a playlist ativa no servidor (id).
                            pl.id == currentPlaylistId,
                            index,
                            playlistRowFocusRequesters,
                            index == 0,
                            scrollState,
                            {
                                // Called when Down is pressed on the last row, moving focus to the
                                // verify button.
                                try {
                                    verifyButtonFocusRequester.requestFocus()
                                } catch (e: IllegalStateException) {
                                    // O botão pode ainda não estar na composição.
                                }
                            },
                            onClose,
                            switchingPlaylistId == pl.id,
                            pendingSwitchPlaylistId == pl.id,
                            {
                                // Tapping the active playlist only shows the already-in-use
                                // message. Any other row opens the confirmation dialog, and
                                // selectPlaylist repeats the check after Sim.
                                if (pl.id == currentPlaylistId) {
                                    showMessage(statusMessageState, dialogMessageState, ALREADY_IN_USE_MESSAGE)
                                } else {
                                    playlistPendingConfirmation = pl
                                }
                            },
                        )
                    }
                }
            }

            // Botão "Verificar playlist atual": desabilitado durante a verificação e durante o
            // cooldown (contagem regressiva "Verificar playlist atual (Ns)").
            FocusAwarePlaylistButton(
                {
                    // verifyCurrentPlaylist repeats the verifying and cooldown checks itself, so a
                    // click while the button shows disabled still does nothing.
                    verifyCurrentPlaylist(
                        scope,
                        verifyingState,
                        verifyCooldownSecondsState,
                        controller,
                        favoritesDao,
                        progressRepository,
                        currentPlaylistIdState,
                        statusMessageState,
                        dialogMessageState,
                    )
                },
                Modifier.testTag("change_playlist_verify_button").padding(top = 16.dp),
                !verifying && verifyCooldownSeconds <= 0,
                {
                    // Up from the verify button goes to the last row. With no rows, lastOrNull
                    // gives null and focus stays put.
                    try {
                        playlistRowFocusRequesters.lastOrNull()?.requestFocus()
                    } catch (e: IllegalStateException) {
                        // O item pode ainda não estar na composição.
                    }
                },
                onClose,
                verifyButtonFocusRequester,
            ) {
                // While the cooldown runs the label carries the remaining seconds, for example
                // "Verificar playlist atual (42s)".
                Text(
                    if (verifyCooldownSeconds > 0) "Verificar playlist atual (${verifyCooldownSeconds}s)"
                    else "Verificar playlist atual",
                )
            }
        }

        // Bloco "Identificação do dispositivo" na coluna da direita, útil para suporte.
        Column(
            modifier = Modifier.width(width = 280.dp).fillMaxSize().padding(start = 24.dp)
        ) {
            Text(
                text = "Identificação do dispositivo",
                modifier = Modifier.padding(bottom = 16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            // Lets the user select and copy the mac and device lines for support.
            SelectionContainer {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // A null or blank mac hides the mac line, and the device line then drops its
                    // top padding to 0.
                    val macForCard = macAddress?.takeIf { it.isNotBlank() }
                    if (macForCard != null) {
                        // The mac is shown in lowercase whatever case it was passed in.
                        Text("mac: ${macForCard.lowercase()}", color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("change_playlist_mac"))
                    }
                    Text("device: $deviceKey", color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("change_playlist_device_key").padding(top  =  if (macForCard != null) 4.dp else 0.dp))
                    // The expiry line appears only when formatExpiryDate returns a non-null text
                    // for expiresAtIso.
                    formatExpiryDate(expiresAtIso)?.let {
                        Text("Expira Em: $it", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("change_playlist_expiry").padding(top = 4.dp))
                    }
                }
            }
            Text(modifier = Modifier.testTag("change_playlist_downloader_code").padding(top  =  16.dp), style = MaterialTheme.typography.bodyMedium, text = "Código Downloader: 1234567")
        }
    }

    // Dismissing and OK both clear only dialogMessage, so the same text remains in the header
    // status line.
    dialogMessage?.let { shown ->
        AlertDialog(
            modifier = Modifier.testTag("change_playlist_status_dialog"),
            onDismissRequest = { dialogMessage = null },
            confirmButton = {
                Button(onClick = { dialogMessage = null }) { Text("OK") }
            },
            text = { Text(text = shown) },
        )
    }

    // The dialog exists only while a playlist awaits confirmation. cancelFocusRequester is
    // remembered inside this block, so it is dropped when the dialog closes.
    playlistPendingConfirmation?.let { pending ->
        val cancelFocusRequester = remember { FocusRequester() }
        // Sim clears the pending confirmation before calling selectPlaylist, so the dialog closes
        // while the switch runs. Não and dismiss only clear it.
        AlertDialog(
            modifier = Modifier.testTag("change_playlist_confirm_dialog"),
            onDismissRequest = { playlistPendingConfirmation = null },
            text = { Text("Deseja realmente alterar para a playlist ${pending.name}?") },
            confirmButton = {
                Button(
                    modifier = Modifier.testTag("change_playlist_confirm_yes"),
                    onClick = {
                        playlistPendingConfirmation = null
                        selectPlaylist(
                            scope,
                            switchingPlaylistIdState,
                            currentPlaylistIdState,
                            statusMessageState,
                            dialogMessageState,
                            controller,
                            favoritesDao,
                            progressRepository,
                            pendingSwitchPlaylistIdState,
                            pending,
                        )
                    },
                ) { Text("Sim") }
            },
            dismissButton = {
                // Foco inicial no botão "Não" ao abrir a confirmação.
                LaunchedEffect(pending) {
                    // Keyed on pending, so each new confirmation puts focus on "Não" and an
                    // immediate OK press cancels instead of switching.
                    cancelFocusRequester.requestFocusWithRetry()
                }
                Button(
                    modifier = Modifier.testTag("change_playlist_confirm_no").focusRequester(cancelFocusRequester),
                    onClick = { playlistPendingConfirmation = null },
                ) { Text("Não") }
            },
        )
    }
}

/**
 * Each of these accessors only reads or writes value on the holder it is given. A write recomposes
 * whatever composable reads that state.
 */
private fun readPlaylists(state: MutableState<List<PlaylistSummary>>): List<PlaylistSummary> = state.value

private fun readCurrentPlaylistId(state: MutableState<String?>): String? = state.value

private fun writeCurrentPlaylistId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readStatusMessage(state: MutableState<String?>): String? = state.value

private fun writeStatusMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readSwitchingPlaylistId(state: MutableState<String?>): String? = state.value

private fun writeSwitchingPlaylistId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readPendingSwitchPlaylistId(state: MutableState<String?>): String? = state.value

private fun writePendingSwitchPlaylistId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readVerifying(state: MutableState<Boolean>): Boolean = state.value

private fun writeVerifying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVerifyCooldownSecondsLeft(state: MutableState<Int>): Int = state.value

private fun writeVerifyCooldownSecondsLeft(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readDialogMessage(state: MutableState<String?>): String? = state.value

private fun writeDialogMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readRequestedPlaylist(state: MutableState<PlaylistSummary?>): PlaylistSummary? = state.value

private fun writeRequestedPlaylist(state: MutableState<PlaylistSummary?>, value: PlaylistSummary?) {
    state.value = value
}

// Shows the message both in the status line and in the dialog.
private fun showMessage(
    statusMessage: MutableState<String?>,
    dialogMessage: MutableState<String?>,
    message: String
) {
    // Both holders get the same text in one call, so the header line and the dialog always show
    // the same outcome.
    writeStatusMessage(statusMessage, message)
    writeDialogMessage(dialogMessage, message)
}

/**
 * Starts a switch to summary: it refuses while another switch runs or when summary is already
 * current. Otherwise it marks the row as switching and, in a coroutine, calls switchPlaylist and
 * then clearOrphanedDataAfterPlaylistChange. An exception from either call gives
 * SWITCH_FAILED_MESSAGE.
 */
private fun selectPlaylist(
    scope: CoroutineScope,
    switchingPlaylistId: MutableState<String?>,
    currentPlaylistId: MutableState<String?>,
    statusMessage: MutableState<String?>,
    dialogMessage: MutableState<String?>,
    controller: ActivationFlowController,
    dao: FavoritesDao,
    repository: PlaybackProgressRepository,
    pendingSwitchPlaylistId: MutableState<String?>,
    summary: PlaylistSummary
) {
    // A second request during a running switch is dropped silently, with no message.
    if (readSwitchingPlaylistId(switchingPlaylistId) != null) {
        return
    }

    if (summary.id == readCurrentPlaylistId(currentPlaylistId)) {
        showMessage(statusMessage, dialogMessage, ALREADY_IN_USE_MESSAGE)
        return
    }

    // Set before launching, so a request in the same frame already sees the guard above.
    writeSwitchingPlaylistId(switchingPlaylistId, summary.id)
    scope.launch {
        val message =
            try {
                controller.switchPlaylist(summary.id)
                // Reached only when switchPlaylist returned without throwing.
                clearOrphanedDataAfterPlaylistChange(controller, dao, repository)
                SWITCHED_MESSAGE
            } catch (error: Throwable) {
                Log.w(TAG, "Falha ao trocar de playlist", error)
                SWITCH_FAILED_MESSAGE
            }
        // Success is detected by comparing the text with the success message above.
        if (message == SWITCHED_MESSAGE) {
            // Only success marks the row pending. currentPlaylistId is not changed here, so the
            // old row keeps its "Em uso atualmente" badge.
            writePendingSwitchPlaylistId(pendingSwitchPlaylistId, summary.id)
        }
        showMessage(statusMessage, dialogMessage, message)
        // Cleared last, on success or failure, which stops the row spinner and allows another
        // switch.
        writeSwitchingPlaylistId(switchingPlaylistId, null)
    }
}

/**
 * Applies the same already-in-use check as the row click, then stores summary as the playlist
 * awaiting confirmation.
 */
private fun requestSwitchPlaylist(
    currentPlaylistId: MutableState<String?>,
    statusMessage: MutableState<String?>,
    dialogMessage: MutableState<String?>,
    requestedPlaylist: MutableState<PlaylistSummary?>,
    summary: PlaylistSummary
) {
    if (summary.id == readCurrentPlaylistId(currentPlaylistId)) {
        showMessage(statusMessage, dialogMessage, ALREADY_IN_USE_MESSAGE)
        return
    }

    writeRequestedPlaylist(requestedPlaylist, summary)
}

/**
 * Asks the controller whether activation reports a changed playlist and turns the answer into one
 * of three outcomes. While it runs, verifying blocks repeats. Only the "unchanged" outcome starts
 * the cooldown.
 */
private fun verifyCurrentPlaylist(
    scope: CoroutineScope,
    verifying: MutableState<Boolean>,
    verifyCooldownSecondsLeft: MutableState<Int>,
    controller: ActivationFlowController,
    dao: FavoritesDao,
    repository: PlaybackProgressRepository,
    currentPlaylistId: MutableState<String?>,
    statusMessage: MutableState<String?>,
    dialogMessage: MutableState<String?>
) {
    // Ignores the call while a check is running or seconds of cooldown remain.
    if (readVerifying(verifying) || readVerifyCooldownSecondsLeft(verifyCooldownSecondsLeft) > 0) {
        return
    }

    // Set before launching, so a second click in the same frame is rejected by the check above.
    writeVerifying(verifying, true)
    scope.launch {
        // null means the check itself failed; any non-activated state counts as unchanged.
        val verificationResult =
            try {
                when (val verifyResult = controller.verifyActivationOnly()) {
                    is ActivationFlowState.Activated -> verifyResult.playlistChanged
                    else -> false
                }
            } catch (error: Exception) {
                Log.w(TAG, "Falha ao verificar playlist atual", error)
                null
            }

        // null (the call threw) shows the network message with no cooldown, so the user can retry
        // at once. true relabels the list, clears orphaned data and shows the updated message.
        // false relabels, shows the unchanged message and starts the 60 s cooldown.
        when (verificationResult) {
            null -> {
                showMessage(
                    statusMessage,
                    dialogMessage,
                    VERIFY_FAILED_MESSAGE
                )
            }
            true -> {
                // After a check the active label is taken from controller.currentPlaylistId(), not
                // from the server lookup done on entry.
                writeCurrentPlaylistId(currentPlaylistId, controller.currentPlaylistId())
                clearOrphanedDataAfterPlaylistChange(controller, dao, repository)
                showMessage(
                    statusMessage,
                    dialogMessage,
                    PLAYLIST_UPDATED_MESSAGE
                )
            }
            false -> {
                writeCurrentPlaylistId(currentPlaylistId, controller.currentPlaylistId())
                showMessage(statusMessage, dialogMessage, PLAYLIST_UNCHANGED_MESSAGE)
                // Starting the cooldown after the message means the button shows "(60s)" as the
                // dialog appears.
                writeVerifyCooldownSecondsLeft(verifyCooldownSecondsLeft, VERIFY_COOLDOWN_SECONDS)
            }
        }

        // Re-enables the button (unless the cooldown was just set), after whichever outcome ran.
        writeVerifying(verifying, false)
    }
}

/**
 * Forwards to requestSwitchPlaylist with the summary moved to the last argument.
 */
private fun switchPlaylistFromList(
    summary: PlaylistSummary,
    currentPlaylistId: MutableState<String?>,
    statusMessage: MutableState<String?>,
    dialogMessage: MutableState<String?>,
    requestedPlaylist: MutableState<PlaylistSummary?>
) {
    requestSwitchPlaylist(currentPlaylistId, statusMessage, dialogMessage, requestedPlaylist, summary)
}

/**
 * Button whose colors switch to secondary while focused. It scrolls itself into view on focus and
 * consumes all four arrow keys, so focus moves only through the given callbacks: Up to the last
 * row, Left to onClose here. Down and Right do nothing.
 */
@Composable
private fun FocusAwarePlaylistButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onNavigateUpToLastRow: (() -> Unit)? = null,
    onNavigateLeftToRail: (() -> Unit)? = null,
    requester: FocusRequester? = null,
    content: @Composable () -> Unit
) {
    // Local flag written by onFocusChanged; each change recomposes the button with the other
    // colors.
    var isFocused by remember { mutableStateOf(false) }
    
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    // Focused uses secondary/onSecondary and unfocused uses primary/onPrimary, so the focused
    // button stands out.
    val containerColor = if (isFocused) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary
    val contentColor = if (isFocused) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onPrimary

    // The focus requester and onFocusChanged come before the button's own clickable in the chain
    // so they attach to its focus target, which also takes the OK key.
    Button(
        onClick = onClick,
        modifier = modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { state ->
                isFocused = state.isFocused
                // Only gaining focus scrolls; losing focus just resets the colors.
                if (state.isFocused) {
                    // Scroll the focused button into view
                    scope.launch { bringIntoViewRequester.bringIntoView() }
                }
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown events are handled, so key-up events pass through untouched.
                when (event.key) {
                    Key.DirectionUp -> { onNavigateUpToLastRow?.invoke(); true }
                    // Down and Right are consumed with no action, so focus stays on the button.
                    Key.DirectionDown -> true
                    Key.DirectionLeft -> { onNavigateLeftToRail?.invoke(); true }
                    Key.DirectionRight -> true
                    else -> false
                }
            },
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor
        )
    ) {
        // The caller's content, for example the verify label with its countdown.
        content()
    }
}

// Small state accessors and a focus-change handler used by the change-playlist screen
// and its playlist option row.
private fun isOptionFocused(
    state: MutableState<Boolean>,
): Boolean = state.value

/**
 * Writes the row focus flag; PlaylistOptionRow reads it through isOptionFocused to pick its
 * colors.
 */
private fun setOptionFocused(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }

/**
 * Records every focus change in focusFlag, including loss, so the row's highlight follows focus.
 * It scrolls only when focus is gained, launching in the row's scope because the scroll calls
 * suspend.
 */
private fun onPlaylistOptionFocusChanged(
    scope: CoroutineScope,
    focusFlag: MutableState<Boolean>,
    isFirstRow: Boolean,
    scrollState: ScrollState?,
    requester: BringIntoViewRequester,
    focusState: FocusState,
) {
    setOptionFocused(focusFlag, focusState.isFocused)
    if (focusState.isFocused) {
        // Keep the newly focused option visible on screen.
        scope.launch {
            if (isFirstRow) {
                // On row 0, the list returns to the top instead of bringing this option into
                // view. A null scroll state means nothing scrolls.
                scrollState?.animateScrollTo(0)
            } else {
                // Any other row asks its own BringIntoViewRequester to scroll it into the visible
                // part of the list.
                requester.bringIntoView()
            }
        }
    }
}

/**
 * Like the accessors above, each setter here only writes value into the holder it receives.
 */
private fun setPlaylistsState(
    state: MutableState<List<PlaylistSummary>>,
    value: List<PlaylistSummary>,
) {
    state.value = value
}

private fun setSearchText(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setFilterText(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setNewPlaylistName(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setPlaylistTitle(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setPlaylistDescription(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setSelectedPlaylist(
    state: MutableState<PlaylistSummary?>,
    value: PlaylistSummary?,
) {
    state.value = value
}

// One playlist row with its focus, key handling and status badges.
@Composable
private fun PlaylistOptionRow(
    summary: PlaylistSummary,
    isCurrent: Boolean,
    index: Int,
    focusRequesters: List<FocusRequester>,
    isFirstRow: Boolean,
    scrollState: ScrollState,
    onNavigateDownFromLast: () -> Unit,
    onNavigateLeftToRail: (() -> Unit)? = null,
    isSwitching: Boolean = false,
    isPending: Boolean = false,
    onClick: () -> Unit,
) {
    // This per-row state is passed to onPlaylistOptionFocusChanged on each focus change and drives the row's
    // highlight colors.
    val focused = remember { mutableStateOf(false) }
    // Attached to this row's modifier chain, so bringIntoView scrolls exactly this row.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    // Read once per composition; onFocusChanged writing the flag recomposes the row with the
    // focused colors.
    val isFocused = isOptionFocused(focused)
    // Background, icon, title and badge colors all switch together on isFocused so contrast holds
    // against the secondary background.
    val backgroundColor = if (isFocused) {
        MaterialTheme.colorScheme.secondary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }

    // index must be a valid position in focusRequesters, or composition fails on the lookup. Focus
    // modifiers come before clickable so they attach to this row's focus target. Padding comes
    // last so the clip and background also cover the padded area.
    Column(
        modifier = Modifier
            .testTag("change_playlist_option_${summary.id}")
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .focusRequester(focusRequesters[index])
            .bringIntoViewRequester(bringIntoViewRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown is handled. Every arrow key returns true, so the default focus
                // search never runs.
                when (event.key) {
                    Key.DirectionDown -> {
                        // Down moves to the next row when one exists, otherwise it calls
                        // onNavigateDownFromLast. For example, with 3 rows, index 2 gives next =
                        // 3, which is outside 0..2, so focus goes to the verify button.
                        val next = index + 1
                        if (next in focusRequesters.indices) {
                            // A failed focus request is ignored.
                            try {
                                focusRequesters[next].requestFocus()
                            } catch (e: IllegalStateException) {
                            }
                        } else {
                            onNavigateDownFromLast()
                        }
                        true
                    }

                    Key.DirectionUp -> {
                        // On row 0, previous = -1 is out of range, so Up is consumed and focus
                        // stays on the first row.
                        val previous = index - 1
                        if (previous in focusRequesters.indices) {
                            try {
                                focusRequesters[previous].requestFocus()
                            } catch (e: IllegalStateException) {
                            }
                        }
                        true
                    }

                    // Right is consumed with no action, so focus stays on the row.
                    Key.DirectionRight -> {
                        true
                    }

                    // Left calls onNavigateLeftToRail when given (the screen passes onClose) and
                    // is consumed even when it is null.
                    Key.DirectionLeft -> {
                        onNavigateLeftToRail?.invoke()
                        true
                    }

                    else -> false
                }
            }
            .onFocusChanged { focusState ->
                onPlaylistOptionFocusChanged(
                    coroutineScope,
                    focused,
                    isFirstRow,
                    scrollState,
                    bringIntoViewRequester,
                    focusState
                )
            }
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.PlaylistPlay,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = if (isFocused) {
                    MaterialTheme.colorScheme.onSecondary
                } else {
                    MaterialTheme.colorScheme.primary
                }
            )
            // weight with fill = false lets a long name shrink to leave room for the badge,
            // without stretching short names.
            Text(
                text = summary.name,
                modifier = Modifier.weight(1f, fill = false),
                color = if (isFocused) {
                    MaterialTheme.colorScheme.onSecondary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            // Only one trailing marker shows, by priority: switching spinner, then pending badge,
            // then current badge. For example, after a successful switch the new row shows the
            // pending badge and the old row still shows "Em uso atualmente".
            when {
                isSwitching -> CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp)
                        .testTag("change_playlist_switching_indicator")
                )

                isPending -> {
                    // Badge text and background follow focus so they keep contrast against the
                    // secondary row background.
                    val badgeTextColor = if (isFocused) {
                        MaterialTheme.colorScheme.onSecondary
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                    val badgeBackgroundColor = if (isFocused) {
                        MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.15f)
                    } else {
                        MaterialTheme.colorScheme.error.copy(alpha = 0.15f)
                    }
                    Text(
                        text = "Marcada para substituição",
                        modifier = Modifier
                            .testTag("change_playlist_pending_badge_${summary.id}")
                            .clip(RoundedCornerShape(8.dp))
                            .background(badgeBackgroundColor)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = badgeTextColor,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                isCurrent -> {
                    // Same focus color switch as the pending badge, but in primary tones instead
                    // of error tones.
                    val badgeTextColor = if (isFocused) {
                        MaterialTheme.colorScheme.onSecondary
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                    val badgeBackgroundColor = if (isFocused) {
                        MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.15f)
                    } else {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                    }
                    Text(
                        text = "Em uso atualmente",
                        modifier = Modifier
                            .testTag("change_playlist_current_badge_${summary.id}")
                            .clip(RoundedCornerShape(8.dp))
                            .background(badgeBackgroundColor)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = badgeTextColor,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
