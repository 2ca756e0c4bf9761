/*
 * Shares the destroyed flag through a Ref box, so the view's shutdown sequence runs at most once
 * across this dispose and any other path that sets the flag. Unregistering the callbacks and
 * removing the observer happen on every call.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.ComponentCallbacks
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.jvm.internal.Ref

import org.maplibre.android.maps.MapView

/**
 * [DisposableEffect] onDispose：注销低内存回调、移除 [LifecycleEventObserver]，并执行 [mapView] 销毁序列（`onPause`/`onStop`/`onDestroy`）。
 */
internal class MapViewDisposable(
    private val context: Context,
    private val lowMemoryCallbacks: ComponentCallbacks,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val destroyed: Ref.BooleanRef,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal targets the application context, so the callbacks must have been registered
        // there for this to match.
        context.applicationContext.unregisterComponentCallbacks(lowMemoryCallbacks)
        lifecycleOwner.lifecycle.removeObserver(observer)
        if (!destroyed.element) {
            // Flag is set before the shutdown calls, so a re-entrant dispose skips them.
            destroyed.element = true
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }
}
