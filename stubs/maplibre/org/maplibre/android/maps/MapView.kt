// Stand-in for MapLibre's org.maplibre.android.maps.MapView (the map SDK's AAR needs its native
// renderer, which cannot load on the JVM). A plain view: it draws the style's background and the
// symbol features at their projected places, pans with one finger and reports taps to the map's
// click listeners. It holds no native resources, so the lifecycle calls have nothing to do but stop
// pending callbacks once the view is destroyed.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import org.maplibre.android.camera.CameraPosition

class MapView(
    context: Context,
    private val options: MapLibreMapOptions,
) : android.view.View(context) {
    private val map = MapLibreMap(this)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var destroyed = false
    private var lastTouch: PointF? = null
    private var dragging = false

    fun onCreate(@Suppress("UNUSED_PARAMETER") savedInstanceState: Bundle?) = Unit

    fun onStart() = Unit

    fun onResume() = Unit

    fun onPause() = Unit

    fun onStop() = Unit

    fun onLowMemory() = Unit

    fun onDestroy() {
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
    }

    /** The map is handed over on the main looper, as when the native map has loaded. */
    fun getMapAsync(callback: OnMapReadyCallback) = postToMap { callback.onMapReady(map) }

    internal fun postToMap(action: () -> Unit) {
        mainHandler.post { if (!destroyed) action() }
    }

    /** Before layout the screen size stands in for the view's. */
    internal fun viewport(camera: CameraPosition): Viewport = Viewport(
        camera = camera,
        width = width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels,
        height = height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels,
        pixelRatio = resources.displayMetrics.density,
    )

    override fun onDraw(canvas: Canvas) {
        val style = map.style
        canvas.drawColor(options.foregroundLoadColor)
        if (style != null && style.isFullyLoaded) style.draw(canvas, map.viewport())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val point = PointF(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouch = point
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val last = lastTouch ?: return true
                if (!dragging && Math.hypot((point.x - last.x).toDouble(), (point.y - last.y).toDouble()) > touchSlop) {
                    dragging = true
                    map.gestureStarted()
                }
                if (dragging) {
                    map.panBy(point.x - last.x, point.y - last.y)
                    lastTouch = point
                }
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) map.cameraIdle() else map.click(point)
                lastTouch = null
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) map.cameraIdle()
                lastTouch = null
            }
        }
        return true
    }
}
