/*
 * Looks up a city name for the current coordinates and stores it as the candidate. It returns
 * early unless a lookup is pending, the map picker is closed, no save is running and the
 * coordinates are valid, then suspends on reverse geocoding.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.data.map.CityReverseGeocoder
import com.quaririo.zhengdian.data.map.CoordTransform

internal suspend fun resolveCityCandidateForLocation(
    context: Context,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    locationNeedsLookup: MutableState<Boolean>,
    showMapPicker: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    cityCandidate: MutableState<String?>,
) {
    val lat = latitude.value
    val lng = longitude.value
    if (!locationNeedsLookup.value || showMapPicker.value || saving.value || !CoordTransform.isValidCoordinate(
            lat,
            lng,
        )
    ) {
        return
    }
    val place =
        CityReverseGeocoder.resolveCityCandidate(
            context = context,
            lat = requireNotNull(lat),
            lon = requireNotNull(lng),
        )
    // Only apply the result if nothing changed while the lookup was running.
    if (latitude.value == lat && longitude.value == lng && locationNeedsLookup.value && !showMapPicker.value && !saving.value) {
        // A null result still clears the lookup flag, leaving the candidate null rather than
        // retrying.
        cityCandidate.value = place?.displayName
        locationNeedsLookup.value = false
    }
}
