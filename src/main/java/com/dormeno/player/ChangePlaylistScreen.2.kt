package com.dormeno.player

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dormeno.clearOrphanedDataAfterPlaylistChange
import com.dormeno.data.FavoritesDao
import com.dormeno.data.PlaylistSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readPlaylists(state: MutableState<List<PlaylistSummary>>): List<PlaylistSummary> = state.value

private fun readCurrentPlaylistId(state: MutableState<String?>): String? = state.value

private fun readStatusMessage(state: MutableState<String?>): String? = state.value

private fun readSwitchingPlaylistId(state: MutableState<String?>): String? = state.value

private fun readPendingSwitchPlaylistId(state: MutableState<String?>): String? = state.value

private fun readVerifying(state: MutableState<Boolean>): Boolean = state.value

private fun writeVerifying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVerifyCooldownSecondsLeft(state: MutableState<Int>): Int = state.value

private fun writeVerifyCooldownSecondsLeft(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readDialogMessage(state: MutableState<String?>): String? = state.value

private fun readRequestedPlaylist(state: MutableState<PlaylistSummary?>): PlaylistSummary? = state.value

// Shows the message both in the status line and in the dialog.
private fun showMessage(
    statusMessage: MutableState<String?>,
    dialogMessage: MutableState<String?>,
    message: String
) {
    writeStatusMessage(statusMessage, message)
    writeDialogMessage(dialogMessage, message)
}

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
    // While a switch is in flight, further selections return here, so only one switch runs at a
    // time.
    if (readSwitchingPlaylistId(switchingPlaylistId) != null) {
        return
    }

    if (summary.id == readCurrentPlaylistId(currentPlaylistId)) {
        showMessage(statusMessage, dialogMessage, "Esta playlist já está em uso.")
        return
    }

    // This is set before launching, so a second call arriving before the coroutine starts is
    // already blocked.
    writeSwitchingPlaylistId(switchingPlaylistId, summary.id)
    scope.launch {
        val message =
            try {
                controller.switchPlaylist(summary.id)
                // This runs only after switchPlaylist returns; if either call throws, the failure
                // message is shown instead.
                clearOrphanedDataAfterPlaylistChange(controller, dao, repository)
                "Playlist alterada. Feche o app e abra novamente para acessar."
            } catch (error: Throwable) {
                Log.w("ChangePlaylistScreen", "Falha ao trocar de playlist", error)
                "Não foi possível trocar de playlist agora. Tente novamente em instantes."
            }
        // Success is detected by comparing the text, so this literal must match the success
        // message above exactly.
        if (message == "Playlist alterada. Feche o app e abra novamente para acessar.") {
            writePendingSwitchPlaylistId(pendingSwitchPlaylistId, summary.id)
        }
        showMessage(statusMessage, dialogMessage, message)
        // This is cleared only after the message is shown, which re-enables selection.
        writeSwitchingPlaylistId(switchingPlaylistId, null)
    }
}

/**
 * This only records the requested playlist; no switch starts here.
 */
private fun requestSwitchPlaylist(
    currentPlaylistId: MutableState<String?>,
    statusMessage: MutableState<String?>,
    dialogMessage: MutableState<String?>,
    requestedPlaylist: MutableState<PlaylistSummary?>,
    summary: PlaylistSummary
) {
    if (summary.id == readCurrentPlaylistId(currentPlaylistId)) {
        showMessage(statusMessage, dialogMessage, "Esta playlist já está em uso.")
        return
    }

    writeRequestedPlaylist(requestedPlaylist, summary)
}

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
    // Calls are ignored while a check runs or while any cooldown seconds remain.
    if (readVerifying(verifying) || readVerifyCooldownSecondsLeft(verifyCooldownSecondsLeft) > 0) {
        return
    }

    writeVerifying(verifying, true)
    scope.launch {
        // null means the check itself failed; any non-activated state counts as unchanged.
        val verificationResult =
            try {
                // Only an Activated result can report a change.
                when (val verifyResult = controller.verifyActivationOnly()) {
                    is ActivationFlowState.Activated -> verifyResult.playlistChanged
                    else -> false
                }
            } catch (error: Exception) {
                Log.w("ChangePlaylistScreen", "Falha ao verificar playlist atual", error)
                null
            }

        val unchangedMessage = "Sua playlist não mudou. Aguarde 1 minuto para tentar novamente."

        when (verificationResult) {
            null -> {
                showMessage(
                    statusMessage,
                    dialogMessage,
                    "Não foi possível verificar agora (falha de rede). Tente de novo."
                )
            }
            true -> {
                // The current id is refreshed from the controller whenever the check completes,
                // whatever its result; a failed check leaves it untouched.
                writeCurrentPlaylistId(currentPlaylistId, controller.currentPlaylistId())
                clearOrphanedDataAfterPlaylistChange(controller, dao, repository)
                showMessage(
                    statusMessage,
                    dialogMessage,
                    "A playlist foi atualizada. Feche o app e abra novamente."
                )
            }
            false -> {
                writeCurrentPlaylistId(currentPlaylistId, controller.currentPlaylistId())
                showMessage(statusMessage, dialogMessage, unchangedMessage)
                // Only an unchanged result starts the 60-second cooldown; a failure or a detected
                // change lets the user retry at once.
                writeVerifyCooldownSecondsLeft(verifyCooldownSecondsLeft, 60)
            }
        }

        // This is reached after whichever result branch ran, clearing the in-progress flag.
        writeVerifying(verifying, false)
    }
}
