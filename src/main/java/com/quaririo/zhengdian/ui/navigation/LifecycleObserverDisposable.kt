/*
 * Lets a lifecycle observer registration be undone through the Compose disposable-effect
 * mechanism.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 释放时把 [observer] 从 [lifecycleOwner] 的生命周期上移除。 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * This runs when the effect leaves composition or restarts, so the same observer instance
     * stops receiving later lifecycle events.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
