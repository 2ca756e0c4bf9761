/*
 * Holds one cluster of city entries: its name, count and ids, centroid, and bounding box, with the
 * eastward longitude span derived from that box.
 */
package com.quaririo.zhengdian.data.map

data class CityCluster(
    val id: String,
    val displayName: String,
    val count: Int,
    val centroidLat: Double,
    val centroidLon: Double,
    val north: Double,
    val south: Double,
    val east: Double,
    val west: Double,
    val entryIds: List<String>,
    // Eastward span from west to east, kept in [0, 360).
    val longitudeSpan: Double = normalizeCityLongitude(east - west).let { if (it < 0.0) it + 360 else it },
)
