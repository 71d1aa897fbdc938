package com.dormeno.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Resultado do {@code onDispose} do efeito que observa o ciclo de vida:
 * remove o observer do {@link LifecycleOwner}.
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        // Stops the lifecycle owner from calling into a composition that has left.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
