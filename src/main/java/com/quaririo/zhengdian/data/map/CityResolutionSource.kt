/*
 * Identifies which of two sources resolved a city name.
 */
package com.quaririo.zhengdian.data.map

enum class CityResolutionSource {
    SYSTEM_GEOCODER,
    OFFLINE_CATALOG_RESCUE,
}
