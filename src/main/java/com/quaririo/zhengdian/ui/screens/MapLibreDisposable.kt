/*
 * Every Ref box and state holder is shared with the code that attached the map. dispose therefore
 * acts on whatever they hold at teardown, not on values captured when this object was built. Each
 * listener is removed from the map held at that moment.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import org.maplibre.android.maps.MapLibreMap

/**
 * onDispose for [DisposableEffect]：从当前 [MapLibreMap] 摘除监听、重置 [ZoomModeState]、清空当前风格与状态里的地图引用。
 */
internal class MapLibreDisposable(
    private val attachedMap: Ref.ObjectRef<MapLibreMap?>,
    private val clickListener: Ref.ObjectRef<MapLibreMap.OnMapClickListener?>,
    private val cameraMoveListener: Ref.ObjectRef<MapLibreMap.OnCameraMoveListener?>,
    private val cameraIdleListener: Ref.ObjectRef<MapLibreMap.OnCameraIdleListener?>,
    private val zoomModeState: ZoomModeState,
    private val activeStyleDelegate: MutableState<String?>,
    private val mapLibreMapDelegate: MutableState<MapLibreMap?>,
) : DisposableEffectResult {
    override fun dispose() {
        // With no attached map, listener removal is skipped, but the three resets below still run.
        attachedMap.element?.let {
            clickListener.element?.let(it::removeOnMapClickListener)
            cameraMoveListener.element?.let(it::removeOnCameraMoveListener)
            cameraIdleListener.element?.let(it::removeOnCameraIdleListener)
        }
        // Resets happen whether or not a map was attached, leaving pill mode, style and map
        // reference all null after disposal.
        zoomModeState.setLastAppliedPillMode(null)
        activeStyleDelegate.value = null
        mapLibreMapDelegate.value = null
    }
}
