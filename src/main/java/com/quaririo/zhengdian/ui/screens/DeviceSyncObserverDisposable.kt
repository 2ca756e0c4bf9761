/*
 * Removes a lifecycle observer and then runs a leave callback when a Compose DisposableEffect is
 * disposed.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 释放时移除 [LifecycleEventObserver]，随后调用 onLeave。 */
class DeviceSyncObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val onLeave: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is detached before onLeave, so it cannot receive lifecycle events after
        // leaving has run.
        lifecycleOwner.lifecycle.removeObserver(observer)
        onLeave()
    }
}
