/*
 * Serializable shape of the city asset; each field has a default, so missing keys still decode.
 */
package com.quaririo.zhengdian.data.map

import kotlinx.serialization.Serializable

@Serializable
data class OfflineCityDataset(
    val schemaVersion: Int = 1,
    val coordinateSystem: String = "WGS-84",
    val defaultMaxDistanceKm: Double = OfflineCityCatalog.DEFAULT_MAX_DISTANCE_KM,
    val cities: List<OfflineCity> = emptyList(),
)
