/*
 * Draws one channel as a focusable TV surface, wraps it for the compact list, and draws the
 * logo-or-initial avatar that rows and home tiles use. ChannelRow builds one click action and
 * keeps it, and the action reads the selection flag, the click callback and the preview callbacks
 * through updated-state holders. Focus changes go up through onFocused and, when a preview
 * callback exists, also ask for a preview. The selected row and the preview row get a border.
 * ChannelListItem finds the programme on air now and passes it to ChannelRow.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.dormeno.epg.Programme
import com.dormeno.epg.currentProgrammeFor
import com.dormeno.parser.Channel

/**
 * One channel of the list: logo, name, the programme on now and the heart. With a preview panel
 * (onPreviewRequested given) focusing the row previews it, and a click on a row that is not the
 * preview previews it first; otherwise a click opens the channel.
 */
@Composable
internal fun ChannelRow(
    channel: Channel,
    currentProgram: Programme?,
    isFavorite: Boolean,
    onFocused: (Boolean) -> Unit,
    onSelect: () -> Unit = {},
    onToggleFavorite: () -> Unit,
    showCategoryHint: Boolean = false,
    isPreviewChannel: Boolean = false,
    onPreviewRequested: (() -> Unit)? = null,
    isSelected: Boolean = false,
    onClick: () -> Unit = onSelect,
    modifier: Modifier = Modifier,
) {
    // Holds the last focus value seen and is shared with the row content; onFocusChanged compares
    // against it so callbacks fire only on real transitions.
    val isFocused = remember { mutableStateOf(false) }
    // The preview channel counts as selected for the click action, the same rule the border below
    // uses.
    val latestIsSelected = rememberUpdatedState(isSelected || isPreviewChannel)
    val latestOnSelected = rememberUpdatedState(onClick)
    val latestHasPreviewPanel = rememberUpdatedState(onPreviewRequested != null)
    val latestOnPreviewRequested = rememberUpdatedState(onPreviewRequested ?: {})
    // Remembered with no keys, so the click object is built only once. It still sees new callbacks
    // and flags because it holds these State objects, not their values.
    val click = remember {
        ChannelRowClickAction(latestIsSelected, latestOnSelected, latestHasPreviewPanel, latestOnPreviewRequested)
    }
    Surface(
        onClick = click,
        modifier = modifier
            .fillMaxWidth()
            .testTag("channel_row_" + channel.url)
            .then(
                if (isSelected || isPreviewChannel) {
                    Modifier.border(2.dp, MaterialTheme.colorScheme.secondary, RoundedCornerShape(8.dp))
                } else {
                    Modifier
                },
            )
            .onFocusChanged { state ->
                if (state.isFocused != isFocused.value) {
                    isFocused.value = state.isFocused
                    onFocused(state.isFocused)
                    // Only gaining focus asks for a preview; with no preview callback the ?. call
                    // does nothing.
                    if (state.isFocused) onPreviewRequested?.invoke()
                }
            }
            .tapToActivate(click),
        colors = playerAppClickableSurfaceColors(),
    ) {
        Column {
            with(ChannelRowContent(channel, isFavorite, onToggleFavorite, currentProgram, isFocused)) { Content() }
            if (showCategoryHint) {
                Text(
                    text = channel.categoryOrDefault(),
                    modifier = Modifier.padding(start = 54.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The compact list's row: the programme on now is picked from the channel's programmes. */
@Composable
internal fun ChannelListItem(
    channel: Channel,
    programmes: List<Programme>,
    isFavorite: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Passes no onFocused work and no preview callback, so the click action is built with its
    // preview-panel flag false. The current programme is looked up with the wall-clock time of
    // each recomposition, so it changes only when the row recomposes.
    ChannelRow(
        channel,
        programmes.currentProgrammeFor(channel.url, System.currentTimeMillis()),
        isFavorite,
        {},
        isSelected = isSelected,
        onClick = onClick,
        onToggleFavorite = onToggleFavorite,
        modifier = modifier,
    )
}

/** The channel's logo, or the first letter of its name when it has none. */
@Composable
internal fun ChannelAvatar(channel: Channel) {
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color.DarkGray),
        contentAlignment = Alignment.Center,
    ) {
        val logoUrl = channel.logoUrl
        // A null, empty or blank url falls back to the initial.
        if (!logoUrl.isNullOrBlank()) {
            AsyncImage(
                model = logoUrl,
                contentDescription = channel.name,
                modifier = Modifier.size(34.dp).testTag("channel_logo"),
                contentScale = ContentScale.Fit,
            )
        } else {
            // An empty name gives an empty initial rather than an error.
            Text(text = channel.name.take(1), color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}
