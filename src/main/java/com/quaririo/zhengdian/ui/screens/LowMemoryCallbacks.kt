/*
 * Forwards system memory-pressure callbacks to a MapView, but skips them once the shared destroyed
 * flag is set, so a torn-down view is not touched.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapView

private class LowMemoryCallbacks(
    private val destroyed: Ref.BooleanRef,
    private val mapView: MapView,
) : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) = Unit
    override fun onLowMemory() {
        if (!destroyed.element) mapView.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        // Trim levels below TRIM_MEMORY_BACKGROUND are ignored, and higher levels are handled the
        // same way as onLowMemory.
        if (!destroyed.element && level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            mapView.onLowMemory()
        }
    }
}
