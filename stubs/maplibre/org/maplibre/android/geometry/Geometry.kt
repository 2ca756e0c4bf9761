// Stand-in for MapLibre's org.maplibre.android.geometry LatLng and LatLngBounds (the map SDK's AAR
// needs its native renderer, which cannot load on the JVM). Plain value holders.
package org.maplibre.android.geometry

data class LatLng(
    val latitude: Double,
    val longitude: Double,
)

/** East may exceed 180 when the box crosses the antimeridian. */
class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    companion object {
        @JvmStatic
        fun from(
            latNorth: Double,
            lonEast: Double,
            latSouth: Double,
            lonWest: Double,
        ): LatLngBounds = LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
