package com.quaririo.zhengdian.data.map

import kotlin.math.roundToInt

/**
 * 城市 cluster 所需的最小坐标。
 */
public data class CityCoordinate(
    val lat: Double,
    val lon: Double,
) {
    /** 与另一坐标之间的球面距离（米，四舍五入）。 */
    public fun distanceMeters(other: CityCoordinate): Int =
        (OfflineCityCatalog.haversineDistanceKm(lat, lon, other.lat, other.lon) * 1000).roundToInt()
}
