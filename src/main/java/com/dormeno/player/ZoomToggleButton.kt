package com.dormeno.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.media3.ui.AspectRatioFrameLayout
import com.dormeno.data.PlayerZoomMode

/** Phone overlay button that cycles the player's zoom mode; drawn like the player's back button. */
@Composable
fun ZoomToggleButton(mode: PlayerZoomMode, onClick: () -> Unit, modifier: Modifier = Modifier) {
    PlayerOverlayButton(Icons.Filled.AspectRatio, "Zoom: ${mode.name}", "player_zoom_button", onClick, modifier)
}

/** The PlayerView resize mode each zoom mode stands for. */
internal fun PlayerZoomMode.toResizeMode(): Int = when (this) {
    PlayerZoomMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    PlayerZoomMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    PlayerZoomMode.FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
    PlayerZoomMode.FIXED_HEIGHT -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
    PlayerZoomMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
}
