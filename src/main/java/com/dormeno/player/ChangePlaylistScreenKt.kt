package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dormeno.data.PlaylistSummary

// One playlist row with its focus, key handling and status badges.
@Composable
private fun PlaylistOptionRow(
    summary: PlaylistSummary,
    isCurrent: Boolean,
    index: Int,
    focusRequesters: List<FocusRequester>,
    isActive: Boolean,
    scrollState: ScrollState,
    onNavigateDownFromLast: () -> Unit,
    onNavigateLeftToRail: (() -> Unit)? = null,
    isSwitching: Boolean = false,
    isPending: Boolean = false,
    onClick: () -> Unit,
) {
    // This per-row state is passed to onRowFocusChanged on each focus change and drives the row's
    // highlight colors.
    val selected = remember { mutableStateOf(false) }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    val isSelected = readSelected(selected)
    // Background, icon, title and badge colors all switch together on isSelected so contrast holds
    // against the secondary background.
    val backgroundColor = if (isSelected) {
        MaterialTheme.colorScheme.secondary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }

    // index must be a valid position in focusRequesters, or composition fails on the lookup. Focus
    // modifiers come before focusable() so they attach to this row's focus target. Padding comes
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
                // Only KeyDown reaches here, and every arrow key is consumed so default focus
                // search never runs. Other keys return false, so confirm keys fall through to
                // clickable.
                when (event.key) {
                    Key.DirectionDown -> {
                        val next = index + 1
                        // On the last row, Down hands control to onNavigateDownFromLast instead of
                        // moving within the list.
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
                        val previous = index - 1
                        // On the first row (index 0, previous -1), Up is still consumed, so focus
                        // stays put rather than escaping upward.
                        if (previous in focusRequesters.indices) {
                            try {
                                focusRequesters[previous].requestFocus()
                            } catch (e: IllegalStateException) {
                            }
                        }
                        true
                    }

                    // Right is swallowed with no action, keeping focus on this row.
                    Key.DirectionRight -> {
                        true
                    }

                    // Left is consumed even when no rail callback is given, so focus does not
                    // leave the list.
                    Key.DirectionLeft -> {
                        onNavigateLeftToRail?.invoke()
                        true
                    }

                    else -> false
                }
            }
            .onFocusChanged { focusState ->
                onRowFocusChanged(
                    coroutineScope,
                    selected,
                    isActive,
                    scrollState,
                    bringIntoViewRequester,
                    focusState
                )
            }
            .focusable()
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
            // The icon is decorative; the title text carries the row's meaning for accessibility.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.PlaylistPlay,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = if (isSelected) {
                    MaterialTheme.colorScheme.onSecondary
                } else {
                    MaterialTheme.colorScheme.primary
                }
            )
            // weight(fill = false) measures the title after the icon and badge, so a long name is
            // squeezed instead of pushing the badge out of the row.
            Text(
                text = summary.name,
                modifier = Modifier.weight(1f, fill = false),
                color = if (isSelected) {
                    MaterialTheme.colorScheme.onSecondary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            // Only one trailing element shows, checked in this order. A row that is both pending
            // and current shows only the pending badge, and switching hides both.
            when {
                isSwitching -> CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp)
                        .testTag("change_playlist_switching_indicator")
                )

                isPending -> {
                    val badgeTextColor = if (isSelected) {
                        MaterialTheme.colorScheme.onSecondary
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                    val badgeBackgroundColor = if (isSelected) {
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
                    val badgeTextColor = if (isSelected) {
                        MaterialTheme.colorScheme.onSecondary
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                    val badgeBackgroundColor = if (isSelected) {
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
