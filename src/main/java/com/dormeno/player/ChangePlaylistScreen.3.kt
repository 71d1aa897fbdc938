package com.dormeno.player

import androidx.compose.foundation.focusable
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.dormeno.data.PlaylistSummary
import kotlinx.coroutines.launch

private fun switchPlaylistFromList(
    summary: PlaylistSummary,
    statusText: MutableState<String>,
    titleText: MutableState<String>,
    detailText: MutableState<String>,
    selectedPlaylist: MutableState<PlaylistSummary>
) {
    // Passes the same arguments with summary moved to last.
    requestSwitchPlaylist(statusText, titleText, detailText, selectedPlaylist, summary)
}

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
    var isFocused by remember { mutableStateOf(false) }
    
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    // Focus swaps the button to the secondary colour pair.
    val containerColor = if (isFocused) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary
    val contentColor = if (isFocused) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onPrimary

    // The focus requester and onFocusChanged come before focusable() in the chain so they attach
    // to that focus target. Moving them after it would stop focus changes reaching isFocused.
    Button(
        onClick = onClick,
        modifier = modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { state ->
                isFocused = state.isFocused
                // bringIntoView is a suspend call, so it is launched in the composition's scope.
                if (state.isFocused) {
                    // Scroll the focused button into view
                    scope.launch { bringIntoViewRequester.bringIntoView() }
                }
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // All four arrow keys are consumed even when no callback is given, so focus never
                // leaves this button by default traversal. Only KeyDown is handled, and other keys
                // pass through.
                when (event.key) {
                    Key.DirectionUp -> { onNavigateUpToLastRow?.invoke(); true }
                    // Down and Right are swallowed so they move focus nowhere.
                    Key.DirectionDown -> true
                    Key.DirectionLeft -> { onNavigateLeftToRail?.invoke(); true }
                    Key.DirectionRight -> true
                    else -> false
                }
            }
            .focusable(),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor
        )
    ) {
        content()
    }
}
