package com.quaririo.zhengdian.data.map

/** 一个 WGS-84 经纬度点（度）。 */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
)
