/*
 * Camera commands from computeCityFlyTarget. CenterZoom covers one point or a tiny cluster at a
 * fixed zoom, and Bounds covers a spread-out cluster with its box, center and minimum zoom.
 */
package com.quaririo.zhengdian.data.map

/** 由城市 cluster 推出的相机指令。 */
public sealed class CityFlyTarget {
    public data class CenterZoom(
        val lat: Double,
        val lon: Double,
        val zoom: Double,
    ) : CityFlyTarget()

    public data class Bounds(
        val north: Double,
        val south: Double,
        val east: Double,
        val west: Double,
        val centerLat: Double,
        val centerLon: Double,
        val minZoom: Double,
    ) : CityFlyTarget()
}
