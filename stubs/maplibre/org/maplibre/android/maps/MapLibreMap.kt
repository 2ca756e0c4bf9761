// Stand-in for MapLibre's org.maplibre.android.maps.MapLibreMap and its helpers (the map SDK's AAR
// needs its native renderer, which cannot load on the JVM). It keeps the camera, the style and the
// listeners of one stand-in MapView. Camera changes take effect at once; the idle notification and
// the animation callback follow on the main looper, as after a finished animation.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.geojson.Feature

fun interface OnMapReadyCallback {
    fun onMapReady(mapLibreMap: MapLibreMap)
}

/** Gesture switches; the stand-in view only pans and taps, so they are kept for the caller alone. */
class UiSettings internal constructor() {
    var isCompassEnabled: Boolean = true
    var isLogoEnabled: Boolean = true
    var isAttributionEnabled: Boolean = true
    var isRotateGesturesEnabled: Boolean = true
    var isTiltGesturesEnabled: Boolean = true
}

class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(location: LatLng): PointF = map.viewport().toScreen(location)
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    interface CancelableCallback {
        fun onCancel()

        fun onFinish()
    }

    val uiSettings: UiSettings = UiSettings()
    val projection: Projection = Projection(this)

    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0)
    private var minZoom = 0.0
    private var maxZoom = 25.5
    internal var style: Style? = null
        private set

    private val clickListeners = ArrayList<OnMapClickListener>()
    private val moveStartedListeners = ArrayList<OnCameraMoveStartedListener>()
    private val moveListeners = ArrayList<OnCameraMoveListener>()
    private val idleListeners = ArrayList<OnCameraIdleListener>()

    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveCamera(CameraUpdateFactory.newCameraPosition(value))

    fun setMinZoomPreference(minZoom: Double) {
        this.minZoom = minZoom
    }

    fun setMaxZoomPreference(maxZoom: Double) {
        this.maxZoom = maxZoom
    }

    /** The callback runs on the main looper once the style is read; a style that can't be read never loads. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        val next = runCatching { Style(requireNotNull(builder.json)) }.getOrNull()
        style?.isFullyLoaded = false
        style = next
        next?.onChanged = { if (style === next) view.invalidate() }
        view.invalidate()
        if (next != null) {
            view.postToMap {
                if (style === next) {
                    next.isFullyLoaded = true
                    callback?.onStyleLoaded(next)
                }
            }
        }
    }

    fun moveCamera(update: CameraUpdate) = applyCamera(update, null)

    fun animateCamera(update: CameraUpdate) = applyCamera(update, null)

    /**
     * Here durationMs is ignored, so the camera jumps at once, unlike MapLibre, which animates the
     * move over that many milliseconds.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = applyCamera(update, null)

    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) =
        applyCamera(update, callback)

    fun getCameraForLatLngBounds(bounds: LatLngBounds, padding: IntArray): CameraPosition? =
        viewport().fit(bounds, padding, minZoom, maxZoom)

    fun queryRenderedFeatures(coordinates: PointF, vararg layerIds: String): List<Feature> =
        queryRenderedFeatures(RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y), *layerIds)

    /**
     * Only features drawn as icons by visible symbol layers are found in this stub, unlike
     * MapLibre, which also returns features of other rendered layer types such as fill, line and
     * circle layers.
     */
    fun queryRenderedFeatures(coordinates: RectF, vararg layerIds: String): List<Feature> =
        style?.query(viewport(), coordinates, layerIds).orEmpty()

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun removeOnMapClickListener(listener: OnMapClickListener) {
        clickListeners -= listener
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveStartedListeners += listener
    }

    fun removeOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveStartedListeners -= listener
    }

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) {
        moveListeners += listener
    }

    fun removeOnCameraMoveListener(listener: OnCameraMoveListener) {
        moveListeners -= listener
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners -= listener
    }

    internal fun viewport(): Viewport = view.viewport(camera)

    private fun applyCamera(update: CameraUpdate, callback: CancelableCallback?) {
        val target = update.getCameraPosition(this)
        if (target == null) {
            callback?.onCancel()
            return
        }
        moveStartedListeners.toList().forEach { it.onCameraMoveStarted(REASON_API_ANIMATION) }
        moveTo(target)
        view.postToMap {
            cameraIdle()
            callback?.onFinish()
        }
    }

    /** A drag by (dx, dy) pixels moves the map with the finger. */
    internal fun panBy(dx: Float, dy: Float) {
        val viewport = viewport()
        moveTo(CameraPosition(viewport.fromScreen(viewport.width / 2f - dx, viewport.height / 2f - dy), camera.zoom))
    }

    internal fun gestureStarted() = moveStartedListeners.toList().forEach { it.onCameraMoveStarted(REASON_API_GESTURE) }

    internal fun cameraIdle() = idleListeners.toList().forEach { it.onCameraIdle() }

    /** Listeners are asked in the order added until one consumes the tap. */
    internal fun click(point: PointF) {
        val latLng = viewport().fromScreen(point.x, point.y)
        clickListeners.toList().firstOrNull { it.onMapClick(latLng) }
    }

    private fun moveTo(target: CameraPosition) {
        camera = CameraPosition(target.target, target.zoom.coerceIn(minZoom, maxZoom))
        moveListeners.toList().forEach { it.onCameraMove() }
        view.invalidate()
    }

    private companion object {
        const val REASON_API_GESTURE = 1
        const val REASON_API_ANIMATION = 3
    }
}
