/*
 * Keeps the screen awake while a Media3 player is playing by setting or clearing the window's
 * keep-screen-on flag from player callbacks. The flag is also cleared when the composable leaves
 * composition, or when the player or activity changes and the effect restarts.
 */
package com.dormeno.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.Player

/**
 * Unwraps context wrappers until an Activity is found. It returns null if the chain ends
 * elsewhere, and then every flag call below is skipped.
 */
private fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

@Composable
fun KeepScreenOnWhilePlaying(player: Player) {
    val context = LocalContext.current
    val activity = findActivity(context)

    DisposableEffect(player, activity) {
        val window = activity?.window

        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }

        // Estado inicial (por si ya estaba reproduciendo al abrir el player)
        if (player.isPlaying) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        player.addListener(listener)

        onDispose {
            player.removeListener(listener)
            // Cleared whether or not the player is playing, so the screen is not left awake after
            // disposal.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
