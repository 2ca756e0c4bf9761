// Part of the stand-in for MapLibre's map view (its native renderer cannot load on the JVM): the
// Web Mercator projection that the stand-in MapView and MapSnapshotter share. At zoom z the world
// is 512 * 2^z logical pixels wide, as in MapLibre.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

internal class Viewport(
    camera: CameraPosition,
    val width: Int,
    val height: Int,
    private val pixelRatio: Float,
) {
    private val worldSize = worldSize(camera.zoom, pixelRatio)
    private val centerX = mercatorX(camera.target?.longitude ?: 0.0) * worldSize
    private val centerY = mercatorY(camera.target?.latitude ?: 0.0) * worldSize

    fun toScreen(latLng: LatLng): PointF {
        // The nearest copy of the world is used, so points across the antimeridian stay close.
        var dx = mercatorX(latLng.longitude) * worldSize - centerX
        if (dx > worldSize / 2) dx -= worldSize
        if (dx < -worldSize / 2) dx += worldSize
        val dy = mercatorY(latLng.latitude) * worldSize - centerY
        return PointF((width / 2.0 + dx).toFloat(), (height / 2.0 + dy).toFloat())
    }

    fun fromScreen(x: Float, y: Float): LatLng {
        val worldX = (centerX + x - width / 2.0) / worldSize
        val worldY = (centerY + y - height / 2.0) / worldSize
        return LatLng(latitudeOf(worldY), normalizeLongitude(worldX * 360.0 - 180.0))
    }

    /** The camera that fits [bounds] inside the view less [padding] (left, top, right, bottom). */
    fun fit(bounds: LatLngBounds, padding: IntArray, minZoom: Double, maxZoom: Double): CameraPosition? {
        val innerWidth = width - padding[0] - padding[2]
        val innerHeight = height - padding[1] - padding[3]
        if (innerWidth <= 0 || innerHeight <= 0) return null
        val west = mercatorX(bounds.longitudeWest)
        val east = west + (bounds.longitudeEast - bounds.longitudeWest) / 360.0
        val north = mercatorY(bounds.latitudeNorth)
        val south = mercatorY(bounds.latitudeSouth)
        val scale = min(innerWidth / (east - west), innerHeight / (south - north))
        val zoom = log2(scale / (TILE_SIZE * pixelRatio)).coerceIn(minZoom, maxZoom)
        val size = worldSize(zoom, pixelRatio)
        // The padded area's centre shows the bounds' centre.
        val centerX = (west + east) / 2 - (padding[0] - padding[2]) / 2.0 / size
        val centerY = (north + south) / 2 - (padding[1] - padding[3]) / 2.0 / size
        return CameraPosition(LatLng(latitudeOf(centerY), normalizeLongitude(centerX * 360.0 - 180.0)), zoom)
    }

    private companion object {
        const val TILE_SIZE = 512.0
        const val MAX_LATITUDE = 85.05112878

        fun worldSize(zoom: Double, pixelRatio: Float) = TILE_SIZE * pixelRatio * 2.0.pow(zoom)

        fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

        fun mercatorY(latitude: Double): Double {
            val phi = Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
            return 0.5 - ln(tan(PI / 4 + phi / 2)) / (2 * PI)
        }

        fun latitudeOf(mercatorY: Double) = Math.toDegrees(2 * atan(exp((0.5 - mercatorY) * 2 * PI)) - PI / 2)

        fun normalizeLongitude(longitude: Double) = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
    }
}
