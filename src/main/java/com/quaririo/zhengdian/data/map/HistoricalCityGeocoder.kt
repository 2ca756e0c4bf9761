/*
 * Contract for finding a locality name for a city center.
 */
package com.quaririo.zhengdian.data.map

import java.util.Locale

interface HistoricalCityGeocoder {
    suspend fun isAvailable(): Boolean

    suspend fun locality(center: CityCoordinate, locale: Locale): String?
}
