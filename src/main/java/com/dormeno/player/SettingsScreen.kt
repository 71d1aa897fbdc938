/*
 * Renders a TV settings list in which each row runs a callback supplied by the caller when
 * clicked. SettingsScreen builds the row data, which is three fixed rows plus an optional
 * open-on-boot row, and hands each one to SettingsRow. SettingsRow owns that row's focus
 * highlight, its left-key handling and a description shown only while the row is focused. The
 * screen keeps no settings state of its own. The open-on-boot value and permission flags come in
 * as parameters, and a toggle goes back out through onOpenOnBootChanged, so the caller must pass
 * the new value back for the label to change.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(
    onChangePlaylist: () -> Unit,
    onAppInfo: () -> Unit,
    onCheckUpdates: () -> Unit,
    onNavigateLeftToRail: (() -> Unit)? = null,
    /** `null` esconde a opcao. */
    openOnBoot: Boolean? = null,
    /** Ligado, mas ainda falta permitir "Sobrepor a outros apps". */
    overlayPermissionMissing: Boolean = false,
    needsOverlayPermission: Boolean = false,
    onOpenOnBootChanged: (Boolean) -> Unit = {},
) {
    // Remembered so the same requester survives recomposition. It is attached to the check-updates
    // row, so that row, not the first one in the list, gets focus when the screen opens.
    val firstFocus = remember { FocusRequester() }
    // The list is rebuilt on every recomposition. With openOnBoot null, listOfNotNull receives a
    // single null and the screen shows three rows; with true or false it shows four.
    val items = listOf(
        SettingsItem(
            "settings_item_change_playlist",
            "Alterar playlist",
            Icons.Default.PlaylistPlay,
            onChangePlaylist,
        ),
        SettingsItem(
            "settings_item_app_info",
            "Informações da aplicação",
            Icons.Default.Info,
            onAppInfo,
        ),
        SettingsItem(
            "settings_item_check_updates",
            "Verificar atualizações",
            Icons.Default.SystemUpdate,
            onCheckUpdates,
            focusRequester = firstFocus,
        ),
    ) + listOfNotNull(
        openOnBoot?.let { enabled ->
            val status = when {
                // Branch order matters: a disabled option reads Desligado even when
                // overlayPermissionMissing is true, because the missing permission is only
                // reported while the option is on.
                !enabled -> "Desligado"
                overlayPermissionMissing -> "Ligado (falta permitir \"Sobrepor a outros apps\")"
                else -> "Ligado"
            }
            // The click sends the inverse of the current value, so true becomes
            // onOpenOnBootChanged(false). The row holds no state, so the label only updates once
            // the caller recomposes with the new openOnBoot.
            SettingsItem(
                testTag = "settings_item_open_on_boot",
                label = "Abrir o app ao ligar a TV: $status",
                icon = Icons.Default.PowerSettingsNew,
                onClick = { onOpenOnBootChanged(!enabled) },
                description = openOnBootDescription(needsOverlayPermission),
            )
        },
    )

    // Em TV o foco inicial precisa ser explicito; requestFocusWithRetry tenta de novo
    // ate o foco pegar.
    LaunchedEffect(Unit) { firstFocus.requestFocusWithRetry() }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        items(items) { item ->
            SettingsRow(item, onNavigateLeftToRail)
        }
    }
}

@Composable
private fun SettingsRow(item: SettingsItem, onNavigateLeftToRail: (() -> Unit)?) {
    // Focus state is local to each row and drives three things: the background colour, the label
    // colour and whether the description is shown.
    var hasFocus by remember { mutableStateOf(false) }
    // Modifier order matters here. Clip comes before background so the fill gets rounded corners,
    // and onFocusChanged sits before focusable so it sees this row's own focus. The final padding
    // falls inside the click area and the highlight.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (hasFocus) MaterialTheme.colorScheme.secondary
                else MaterialTheme.colorScheme.surface,
            )
            .testTag(item.testTag)
            .run { item.focusRequester?.let { focusRequester(it) } ?: this }
            .onFocusChanged { hasFocus = it.isFocused }
            // Seta para a esquerda devolve o foco ao menu lateral, se houver.
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                    // Returning true consumes the key, so the rail callback replaces normal focus
                    // movement. With no callback, the elvis operator yields false and the default
                    // left navigation still runs.
                    onNavigateLeftToRail?.let {
                        it()
                        true
                    } ?: false
                } else {
                    // Key-up events and every other key pass through untouched.
                    false
                }
            }
            .focusable()
            .clickable { item.onClick() }
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = item.icon,
                contentDescription = item.label,
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = item.label,
                modifier = Modifier.padding(start = 16.dp),
                color = if (hasFocus) MaterialTheme.colorScheme.onSecondary
                else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The description is composed only while the row is focused, so a focused row that has a
        // description grows taller and the rows below shift down.
        if (hasFocus) {
            item.description?.let {
                Text(
                    text = it,
                    modifier = Modifier
                        .padding(start = 40.dp, top = 8.dp)
                        .testTag("${item.testTag}_description"),
                    color = MaterialTheme.colorScheme.onSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Builds the help text for the open-on-boot row. The base paragraph is always present, and the
 * overlay-permission paragraph is added after a blank line only when needsOverlayPermission is
 * true.
 */
private fun openOnBootDescription(needsOverlayPermission: Boolean): String =
    buildString {
        append("Abre o PlayerApp sozinho quando a TV liga. Ao ligar da tomada ou ")
        append("reiniciar, sempre funciona. Ao acordar a TV pelo controle, só funciona ")
        append("se o app ainda estiver na memória -- depois de muito tempo desligada, ")
        append("a TV pode ter fechado o app e volta para a tela inicial.")
        if (needsOverlayPermission) {
            append("\n\n")
            append("Nesta TV é preciso permitir \"Sobrepor a outros apps\" (também chamado ")
            append("de \"Exibir sobre outros apps\"): é a permissão que deixa o app abrir ")
            append("sozinho. Ao ligar a opção, o app abre a tela do sistema para você ")
            append("permitir. Se a TV não tiver essa tela, a permissão só pode ser ")
            append("liberada pelo ADB.")
        }
    }
