/*
 * Asks the device for its current position and, on success, hands the coordinates to
 * applyManualLocationL3 together with the caller's Compose state holders. Permission, provider and
 * timeout failures only set a localized hint. The locating flag is cleared in a finally block, so
 * it drops even when the fetch throws or the coroutine is cancelled.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.map.DeviceLocationFetcher
import com.quaririo.zhengdian.data.map.DeviceLocationResult

internal suspend fun fetchCurrentLocationAndApply(
    context: Context,
    store: MutableState<String>,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    city: MutableState<String>,
    locationPriority: MutableState<LocationSourcePriority>,
    locationHint: MutableState<String?>,
    cityCandidate: MutableState<String?>,
    locationNeedsLookup: MutableState<Boolean>,
    locatingCurrent: MutableState<Boolean>,
) {
    try {
        when (val result = DeviceLocationFetcher.fetchCurrentLocation(context)) {
            is DeviceLocationResult.Success ->
                applyManualLocationL3(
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
                    null,
                )
            // Failure cases leave coordinates, city and priority as they were; only the hint text
            // tells the user why.
            DeviceLocationResult.PermissionDenied ->
                locationHint.value = context.getString(R.string.msg_location_permission_denied)
            DeviceLocationResult.ProviderDisabled ->
                locationHint.value = context.getString(R.string.msg_location_provider_disabled)
            DeviceLocationResult.TimeoutOrUnavailable ->
                locationHint.value = context.getString(R.string.msg_location_unavailable)
        }
    } finally {
        // This runs on success, failure and cancellation alike, so a caller that raised the flag
        // before calling always sees it reset.
        locatingCurrent.value = false
    }
}
