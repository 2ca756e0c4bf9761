// Stand-in for MapLibre's org.maplibre.android.camera classes (the map SDK's AAR needs its native
// renderer, which cannot load on the JVM). A camera is a target and a zoom; updates are worked out
// against the map they are applied to.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

class CameraPosition internal constructor(
    val target: LatLng?,
    val zoom: Double,
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom: Double = 0.0

        fun target(location: LatLng?): Builder = apply { target = location }

        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }

        fun build(): CameraPosition = CameraPosition(target, zoom)
    }
}

fun interface CameraUpdate {
    /** Null when the update cannot be worked out for this map. */
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate = CameraUpdate { map ->
        CameraPosition(cameraPosition.target ?: map.cameraPosition.target, cameraPosition.zoom)
    }

    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate { map ->
        CameraPosition(latLng, map.cameraPosition.zoom)
    }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate {
        CameraPosition(latLng, zoom)
    }

    @JvmStatic
    fun newLatLngBounds(
        bounds: LatLngBounds,
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int,
    ): CameraUpdate = CameraUpdate { map ->
        map.getCameraForLatLngBounds(bounds, intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom))
    }
}
