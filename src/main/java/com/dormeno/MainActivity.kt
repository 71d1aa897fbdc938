package com.dormeno

import android.util.Rational
import androidx.compose.runtime.Composable
import com.dormeno.ui.theme.PlayerAppTheme

/**
 * Distinct action strings let one receiver tell the three picture-in-picture controls apart.
 */
private const val ACTION_PIP_PLAY_PAUSE = "com.dormeno.ACTION_PIP_PLAY_PAUSE"
private const val ACTION_PIP_SEEK_BACK = "com.dormeno.ACTION_PIP_SEEK_BACK"
private const val ACTION_PIP_SEEK_FORWARD = "com.dormeno.ACTION_PIP_SEEK_FORWARD"
private const val BACKEND_BASE_URL = "https://api.mediabackend.example/"
private const val PIP_PLAY_PAUSE_REQUEST_CODE = 1001
private const val PIP_SEEK_BACK_REQUEST_CODE = 1002
private const val PIP_SEEK_FORWARD_REQUEST_CODE = 1003
/**
 * Picture-in-picture window shape, 16 wide by 9 high.
 */
private val PIP_ASPECT_RATIO = Rational(16, 9)

/**
 * Wraps the whole app in the theme so every screen below inherits it.
 */
@Composable
fun PlayerAppBaseLayout() {
    PlayerAppTheme {
        PlayerApp()
    }
}
