/*
 * Maps coordinates onto cells 0.045 degrees of latitude tall whose longitude width widens with
 * latitude; from places a valid coordinate in its cell, center returns a cell's midpoint, and key
 * adds a language tag.
 */
package com.quaririo.zhengdian.data.map

import kotlin.math.cos
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class CityGridCell(val latitudeIndex: Int, val longitudeIndex: Int) {
    fun key(language: String): String = "$latitudeIndex:$longitudeIndex|$language"

    val center: CityCoordinate
        get() {
            val lat = (latitudeIndex + 0.5) * LATITUDE_STEP
            val step = longitudeStep(lat)
            val west = maxOf(-180.0, longitudeIndex * step)
            val east = minOf(180.0, (longitudeIndex + 1) * step)
            return CityCoordinate(lat, (west + east) / 2)
        }

    companion object {
        private const val LATITUDE_STEP = 0.045

        fun from(coordinate: CityCoordinate): CityGridCell? {
            if (!CoordTransform.isValidCoordinate(coordinate.lat, coordinate.lon)) return null
            // Clamping to -2000..1999 keeps indices within ±90 degrees; latitude 30.0 gives
            // floor(666.67) = 666.
            val latIndex = floor(coordinate.lat / LATITUDE_STEP).toInt().coerceIn(-2000, 1999)
            val longitude = normalizeCityLongitude(coordinate.lon)
            val lonStep = longitudeStep((latIndex + 0.5) * LATITUDE_STEP)
            return CityGridCell(latIndex, floor(longitude / lonStep).toInt())
        }

        /**
         * The cosine floor of 0.15 caps width at 0.3 degrees; at latitude 29.9925 the width is
         * about 0.052 degrees.
         */
        private fun longitudeStep(latitude: Double): Double =
            LATITUDE_STEP / cos(Math.toRadians(latitude)).coerceAtLeast(0.15)
    }
}
