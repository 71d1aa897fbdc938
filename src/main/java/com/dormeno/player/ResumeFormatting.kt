/*
 * Formats playback positions and durations as short minute or hour:minute labels, and draws a
 * focusable resume button. The formatters use whole-minute integer division, so seconds are
 * dropped, not rounded. The button keeps its own focus flag, which switches its background and
 * content colors and is also passed to the caller through onFocusChange.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Always minutes only, truncated: 125000 ms gives "2min" and 5400000 ms gives "90min", with no
 * switch to hours.
 */
fun formatResumeMinutes(positionMs: Long): String = "${positionMs / 60000L}min"

/**
 * Resumen de progreso en minutos o horas, ej: "12min de 1:33" o "1:32 de 3:23".
 * Devuelve null si la duración no es positiva.
 */
fun formatProgressSummary(
    positionMs: Long,
    durationMs: Long
): String? {
    // Only the duration is checked, so a position longer than the duration is still formatted.
    if (durationMs <= 0L) return null
    return "${formatMinutesOrHours(positionMs)} de ${formatMinutesOrHours(durationMs)}"
}

private fun formatMinutesOrHours(ms: Long): String {
    // Example: 5580000 ms is 93 minutes, so hours is 1 and remainingMinutes is 33, giving "1:33";
    // 720000 ms is 12 minutes and gives "12min".
    val minutes = ms / 60000L
    val hours = minutes / 60L
    val remainingMinutes = minutes % 60L

    return if (hours > 0) {
        // Padding keeps two digits after the colon, so 61 minutes becomes "1:01" rather than
        // "1:1".
        val minutesPart = remainingMinutes.toString().padStart(2, '0')
        "$hours:$minutesPart"
    } else {
        "${remainingMinutes}min"
    }
}

@Composable
fun ContinueButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit = {}
) {
    var isFocused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                if (isFocused) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary
            )
            .testTag("continue_button")
            .onFocusChanged {
                // This modifier comes before focusable so it sees that node's focus changes, and
                // writing the state recomposes the colors below.
                isFocused = it.isFocused
                onFocusChange(it.isFocused)
            }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The description is null because the label text next to the icon already says what the
        // button does.
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            tint = if (isFocused) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onPrimary
        )
        Text(
            text = label,
            modifier = Modifier.padding(start = 8.dp),
            color = if (isFocused) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
