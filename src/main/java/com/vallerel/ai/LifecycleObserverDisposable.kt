/*
 * Compose effect result that detaches a lifecycle observer when its DisposableEffect leaves
 * composition or restarts on changed keys.
 */
package com.vallerel.ai

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Called by Compose on key change or disposal, so each observer added is removed.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
