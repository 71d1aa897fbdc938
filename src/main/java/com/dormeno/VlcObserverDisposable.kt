package com.dormeno

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Cleans up the VLC lifecycle observer when the composable leaves the composition. */
internal class VlcObserverDisposable(
        private val vlcLifecycleOwner: LifecycleOwner,
        private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer keeps getting lifecycle events after the composable is gone.
        vlcLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
