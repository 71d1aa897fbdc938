/*
 * Shows a channel preview inside Compose by embedding a classic Android view, picking a VLC layout
 * or a media3 PlayerView from the preview player's usingVlc flag. The VLC engine attaches in the
 * factory and detaches on release, while the PlayerView takes the preview player's player when
 * created and on each update, and drops it on release.
 */
package com.dormeno

import android.os.Build
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView

import com.dormeno.player.ExoChannelPreviewPlayer

import org.videolan.libvlc.util.VLCVideoLayout

/** Channel preview surface: a VLC video layout when VLC is in use, otherwise an ExoPlayer PlayerView. */
internal class PreviewSurface(private val previewPlayer: ExoChannelPreviewPlayer) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        // Each branch is its own AndroidView, so flipping the flag at recomposition releases one
        // view and builds the other.
        if (previewPlayer.usingVlc) {
            AndroidView(
                factory = { ctx ->
                    VLCVideoLayout(ctx).also { layout ->
                        previewPlayer.currentVlcEngine?.attachTo(layout)
                        // Runs after attachTo, so it sees the surfaces the layout holds by then;
                        // media-overlay Z-order keeps the video above the window surface.
                        findSurfaceViewsRecursively(layout).forEach { sv -> sv.setZOrderMediaOverlay(true) }
                    }
                },
                modifier = modifier,
                onRelease = { _ -> previewPlayer.currentVlcEngine?.detach() },
            )
        } else {
            AndroidView(
                factory = { ctx ->
                    val playerView = if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
                        // On Amazon devices the view is built in code without controls and keeps
                        // its last frame across player resets.
                        PlayerView(ctx).apply {
                            useController = false
                            setKeepContentOnPlayerReset(true)
                        }
                    } else {
                        // The container only supplies layout params; with attachToRoot false the
                        // inflated root is returned unattached, and the cast throws if it is not a
                        // PlayerView.
                        val container = FrameLayout(ctx)
                        LayoutInflater.from(ctx).inflate(
                            R.layout.channel_preview_player_view,
                            container,
                            false,
                        ) as PlayerView
                    }
                    playerView.player = previewPlayer.player
                    playerView
                },
                modifier = modifier,
                onRelease = { view -> view.player = null },
                update = { view -> view.player = previewPlayer.player },
            )
        }
    }
}

/** Every SurfaceView in the tree under [view], the view itself included. */
private fun findSurfaceViewsRecursively(view: View): List<SurfaceView> = when (view) {
    is SurfaceView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { findSurfaceViewsRecursively(view.getChildAt(it)) }
    else -> emptyList()
}
