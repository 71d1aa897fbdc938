/*
 * Draws a clickable 16:9 preview frame for a channel and picks one content: the live preview
 * surface, the channel logo, or a text fallback. The class takes its inputs at construction, and
 * invoke() builds the frame modifier step by step. It adds an optional focus requester, a test
 * tag, focus tracking into the shared isPreviewFocused state, key handling, a border while
 * focused, and then tap activation. When the preview has failed, a retry hint sits at the bottom,
 * with different wording if the channel is marked unavailable.
 */
package com.dormeno.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.dormeno.parser.Channel

class PreviewPanelContent(
    private val focusRequester: FocusRequester?,
    private val onNavigateLeft: () -> Unit,
    private val onPanelActivated: () -> Unit,
    private val isPreviewFocused: MutableState<Boolean>,
    private val previewSurface: (@Composable (Modifier) -> Unit)?,
    private val previewFailed: Boolean,
    private val channel: Channel?,
    private val previewUnavailable: Boolean,
) {
    @Composable
    operator fun invoke() {
        val previewColors = playerAppClickableSurfaceColors()
        // The frame is sized once here, so the video, the logo and the letter fallback all fill
        // the same full-width 16:9 box.
        var frameModifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
        // The requester is attached only when one is given. Without it, outside code has no handle
        // to move focus to this frame.
        frameModifier = if (focusRequester != null) {
            frameModifier.focusRequester(focusRequester)
        } else frameModifier
        // onFocusChanged writes into the MutableState passed in by the caller. The border check
        // below reads that same state, so each focus change recomposes and turns the border on or
        // off.
        frameModifier = frameModifier
            .testTag("preview_open_fullscreen")
            .onFocusChanged { focusState ->
                isPreviewFocused.value = focusState.isFocused
            }
            .onPreviewKeyEvent(remember(onNavigateLeft) { PreviewPanelKeyHandler(onNavigateLeft) })

        if (isPreviewFocused.value) {
            frameModifier = frameModifier.border(
                border = BorderStroke(3.dp, MaterialTheme.colorScheme.secondary),
                shape = RoundedCornerShape(4.dp),
            )
        }
        // Both tapToActivate and the Surface's onClick are given the same onPanelActivated
        // callback.
        frameModifier = frameModifier.tapToActivate(onPanelActivated)

        Surface(
            onClick = onPanelActivated,
            modifier = frameModifier,
            colors = previewColors,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Order of precedence: previewFailed hides the surface even when one is still
                // supplied. The logo comes next, then text. For example, a channel named "News"
                // with no logoUrl shows "N", and a null channel shows "-".
                when {
                    previewSurface != null && !previewFailed -> previewSurface(
                        Modifier
                            .fillMaxSize()
                            .testTag("preview_video"),
                    )
                    // The null-safe check also proves that channel is non-null, which is why
                    // channel.logoUrl and channel.name are used directly here.
                    channel?.logoUrl != null -> AsyncImage(
                        model = channel.logoUrl,
                        contentDescription = channel.name,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().testTag("preview_logo"),
                    )
                    else -> Text(
                        text = channel?.name?.take(1) ?: "-",
                        style = MaterialTheme.typography.headlineLarge,
                        modifier = Modifier.testTag("preview_logo"),
                    )
                }
                // The hint depends only on previewFailed and is drawn over whichever fallback is
                // showing. previewUnavailable changes just its text.
                if (previewFailed) {
                    Text(
                        text = if (previewUnavailable) {
                            "Canal fora do ar - selecione para tentar de novo"
                        } else {
                            "Selecione para tentar de novo"
                        },
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 6.dp)
                            .testTag("preview_retry_hint"),
                    )
                }
            }
        }
    }
}
