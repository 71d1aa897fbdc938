package com.dormeno

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import coil.Coil

/**
 * On dispose, clears Coil's memory cache to free the bitmaps it holds.
 */
internal class ImageCacheDisposable(
        private val playerScreenContext: Context
) : DisposableEffectResult {
    override fun dispose() {
        // memoryCache is nullable, so with no memory cache nothing is cleared.
        Coil.imageLoader(playerScreenContext).memoryCache?.clear()
    }
}
