/*
 * Immutable bounding envelope and center of a city group's points.
 */
package com.quaririo.zhengdian.data.map

data class CityGeometry(
    val center: CityCoordinate,
    val north: Double,
    val south: Double,
    val west: Double,
    val east: Double,
    val longitudeSpan: Double,
)
