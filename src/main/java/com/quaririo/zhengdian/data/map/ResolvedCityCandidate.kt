/*
 * Immutable pairing of a display name with its CityResolutionSource.
 */
package com.quaririo.zhengdian.data.map

data class ResolvedCityCandidate(
    val displayName: String,
    val source: CityResolutionSource,
)
