/*
 * Keeps a place's id, raw coordinates and city, and builds coordinate only when CoordTransform
 * accepts the pair, otherwise null.
 */
package com.quaririo.zhengdian.data.map

/**
 * 单个地点的轻量镜像（仅有 id、经纬度和城市）。
 */
public data class CityClusterPoint(
    val id: String,
    val latitude: Double?,
    val longitude: Double?,
    val city: String?,
) {
    val coordinate: CityCoordinate? =
        if (CoordTransform.isValidCoordinate(latitude, longitude)) {
            CityCoordinate(requireNotNull(latitude), requireNotNull(longitude))
        } else {
            null
        }
}
