/*
 * Makes a quiet location fetch and, only when it succeeds, applies the point to the shared
 * location state through applyAutoLocationL1. Denied permission, a disabled provider or no fix are
 * all ignored without a hint, and no busy flag is touched, so this suits a background fill-in
 * rather than a user request.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.data.map.DeviceLocationFetcher
import com.quaririo.zhengdian.data.map.DeviceLocationResult

internal suspend fun fetchSilentCameraLocationIfAuthorized(
    context: Context,
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    locationPriority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
) {
    val result = DeviceLocationFetcher.fetchCurrentLocation(context, 2_500L)
    // Non-success results fall through silently, so any earlier location state stays unchanged.
    if (result is DeviceLocationResult.Success) {
        applyAutoLocationL1(
            store = store,
            latitude = latitude,
            longitude = longitude,
            city = city,
            locationPriority = locationPriority,
            locationHint = locationHint,
            cityCandidate = cityCandidate,
            locationNeedsLookup = locationNeedsLookup,
            lat = result.point.latitude,
            lon = result.point.longitude,
        )
    }
}
