package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.media3.ui.AspectRatioFrameLayout
import com.dormeno.data.PlayerZoomMode

/** Phone overlay button that cycles the player's zoom mode; drawn like the player's back button. */
@Composable
fun ZoomToggleButton(mode: PlayerZoomMode, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Icon(
        Icons.Filled.AspectRatio,
        "Zoom: ${mode.name}",
        modifier
            .padding(16.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.6f))
            .testTag("player_zoom_button")
            .clickable(onClick = onClick)
            .padding(12.dp),
        tint = Color.White
    )
}

/** The PlayerView resize mode each zoom mode stands for. */
internal fun PlayerZoomMode.toResizeMode(): Int = when (this) {
    PlayerZoomMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    PlayerZoomMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    PlayerZoomMode.FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
    PlayerZoomMode.FIXED_HEIGHT -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
    PlayerZoomMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
}
