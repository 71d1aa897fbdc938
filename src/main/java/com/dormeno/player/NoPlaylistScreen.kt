/*
 * Shows the screen for when no playlist has been picked yet: a title and prompt, the device's
 * identifiers if the caller has them, a reload button, and then either nothing, an empty-state
 * message or a grid of playlist tiles. NoPlaylistScreen holds no state of its own. Everything it
 * shows comes from its parameters, and user actions go back to the caller through onReload and
 * onPlaylistSelected. Each tile from PlaylistCard keeps only its own focus flag, which it uses to
 * recolor itself under D-pad navigation.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormeno.data.PlaylistSummary
import java.util.Locale

/**
 * deviceKey and macAddress default to null, so callers that pass neither never see the identifier
 * badge.
 */
@Composable
fun NoPlaylistScreen(
    deviceKey: String? = null,
    macAddress: String? = null,
    playlists: List<PlaylistSummary>,
    isLoading: Boolean,
    onReload: () -> Unit,
    onPlaylistSelected: (PlaylistSummary) -> Unit
) {
    // Fills the screen with a 24dp margin and centers the content column both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // widthIn before fillMaxWidth lets the column take the full width but no more than 700dp,
        // so on a wide TV screen the content stays a centered block.
        Column(
            modifier = Modifier
                .widthIn(max = 700.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Sem playlist selecionada",
                modifier = Modifier.testTag("no_playlist_title"),
                style = MaterialTheme.typography.titleMedium
            )
            // SelectionContainer makes this text selectable.
            SelectionContainer {
                Text(
                    text = "Selecione uma playlist para este TV Box.",
                    modifier = Modifier.testTag("no_playlist_subtitle"),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            // The badge appears when at least one identifier is present. With both null, neither
            // the box nor its 16dp top padding is composed.
            if (deviceKey != null || macAddress != null) {
                SelectionContainer {
                    Box(
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .wrapContentWidth()
                            .background(
                                color = MaterialTheme.colorScheme.primaryContainer,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                // This column stacks the mac line above the device line, centered within the
                // badge.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Locale.ROOT makes the lowercasing independent of the device locale, so
                    // "AA:BB" always shows as "mac: aa:bb".
                    if (macAddress != null) {
                        Text(
                            text = "mac: ${macAddress.lowercase(Locale.ROOT)}",
                            modifier = Modifier.testTag("no_playlist_mac_address"),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // The device key is shown as given. The 4dp top gap applies only when a mac
                    // line sits above it, so a lone device line stays flush with the badge
                    // padding.
                    if (deviceKey != null) {
                        Text(
                            text = "device: $deviceKey",
                            modifier = Modifier
                                .testTag("no_playlist_device_key")
                                .padding(top = if (macAddress != null) 4.dp else 0.dp),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
                    }
                }
            }
            // The button is disabled while loading, so repeat taps cannot call onReload again
            // until the caller clears isLoading.
            Button(
                onClick = onReload,
                modifier = Modifier
                    .testTag("no_playlist_reload_button")
                    .padding(top = 20.dp),
                enabled = !isLoading
            ) {
                // While loading, a spinner sits to the left of the label inside the button.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
                }
                Text("Recarregar")
            }
            // Below the button there are three cases: loading with an empty list shows nothing,
            // not loading with an empty list shows the message, and any non-empty list shows the
            // grid even during a reload, so the old tiles stay visible until new data arrives.
            if (isLoading && playlists.isEmpty()) {
                // Nothing below the button while the first load is running
            } else if (playlists.isEmpty()) {
                Text(
                    text = "Nenhuma playlist encontrada ainda",
                    modifier = Modifier
                        .testTag("no_playlist_empty_state")
                        .padding(top = 24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // Adaptive columns fit as many 160dp-minimum columns as the width allows. At the
                // 700dp cap, 700/160 = 4.375, which gives 4 columns of 175dp each.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("no_playlist_grid"),
                    contentPadding = PaddingValues(top = 24.dp)
                ) {
                    // Keying by id keeps each tile's remembered focus state tied to its playlist
                    // across reloads. Lazy grids require unique keys, so two summaries with the
                    // same id would fail at runtime.
                    items(
                        items = playlists,
                        key = { it.id }
                    ) { summary ->
                        PlaylistCard(
                            summary = summary,
                            onClick = { onPlaylistSelected(summary) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable or focusable tile and passes its click straight to onClick.
 */
@Composable
private fun PlaylistCard(
    summary: PlaylistSummary,
    onClick: () -> Unit
) {
    // This focus flag is local to each tile and is remembered under that tile's item key.
    var isFocused by remember { mutableStateOf(false) }
    // The order of modifiers matters. padding(6) lies outside the background as a gap between
    // cards, while padding(16) lies inside it. onFocusChanged sits before clickable so it sees
    // that node's focus, which lets D-pad focus recolor the card.
    Box(
        modifier = Modifier
            .padding(6.dp)
            .fillMaxWidth()
            .background(
                color = if (isFocused) {
                    // The focused tile switches to the secondary color so the D-pad selection
                    // stands out from the other tiles.
                    MaterialTheme.colorScheme.secondary
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
                shape = RoundedCornerShape(10.dp)
            )
            .testTag("no_playlist_item_${summary.id}")
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The playlist name is shown unchanged.
        Text(
            text = summary.name,
            color = if (isFocused) {
                // The text color follows the background choice, onSecondary on secondary or
                // onSurfaceVariant on surfaceVariant, which keeps the text readable in both
                // states.
                MaterialTheme.colorScheme.onSecondary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.labelMedium
        )
    }
}
