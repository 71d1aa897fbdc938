/*
 * Process-wide setup. Coil asks for its image loader through ImageLoaderFactory, and the loader is
 * kept so that memory pressure can empty its memory cache. Decoding runs one image at a time
 * within 15% of available memory. One cast controller is made lazily and shared by activities, and
 * the open-on-wake receiver is registered at process start.
 */
package com.dormeno

import android.app.Application
import android.content.ComponentCallbacks2
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache
import com.dormeno.player.GoogleCastController
import com.dormeno.player.registerOpenOnWakeReceiver
import kotlinx.coroutines.Dispatchers

private const val IMAGE_DECODER_PARALLELISM = 1
private const val IMAGE_MEMORY_CACHE_PERCENT = 0.15

class PlayerAppApplication : Application(), ImageLoaderFactory {
    private var imageLoader: ImageLoader? = null
    val castController: GoogleCastController by lazy { GoogleCastController(this) }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(IMAGE_MEMORY_CACHE_PERCENT)
                    .build()
            }
            .decoderDispatcher(Dispatchers.Default.limitedParallelism(IMAGE_DECODER_PARALLELISM))
            .build()
            .also { imageLoader = it }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The memory cache is cleared at TRIM_MEMORY_RUNNING_LOW and every higher level. Before
        // newImageLoader has run there is nothing to clear.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            imageLoader?.memoryCache?.clear()
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerOpenOnWakeReceiver(this)
    }
}
