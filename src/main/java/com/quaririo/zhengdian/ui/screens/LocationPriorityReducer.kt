/*
 * Works out, as pure functions of the current form state, how automatic fixes, store picks, manual
 * map picks and clears change the store name, coordinates, city and source priority. Each entry
 * point returns a transition, and invalid coordinates leave the location untouched. All coordinate
 * writes go through planLocationApply, which also decides whether a reverse geocode is needed.
 * Callers must apply the returned state so that later calls see the updated priority.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.map.CoordTransform

/**
 * 集中管理门店与坐标的优先级，避免多路回调互相覆盖。
 * 字段对应 [FormStoreLocationState]：`name` 门店名，`location` 经纬度与城市，`priority` 谁占主导。
 */
internal object LocationPriorityReducer {

    fun applyAutoLocationL1(
        current: FormStoreLocationState,
        lat: Double,
        lon: Double,
    ): StoreLocationTransition {
        if (!CoordTransform.isValidCoordinate(lat, lon)) {
            return StoreLocationTransition(next = current)
        }
        // An automatic fix only fills an empty form, one with no valid location and no recorded
        // source. Any store or manual pick therefore blocks it, even after clearStoreOnly, because
        // that keeps the priority.
        val shouldWrite =
            !current.location.hasValidLocation &&
                current.priority == LocationSourcePriority.NONE
        if (!shouldWrite) return StoreLocationTransition(next = current)
        val apply = planLocationApply(
            current = current.location,
            lat = lat,
            lon = lon,
            explicitCity = null,
            overrideWhenDifferent = false,
        )
        return StoreLocationTransition(
            next =
                current.copy(
                    location = apply.nextState,
                    priority = LocationSourcePriority.L1_AUTO,
                ),
            true,
            shouldReverseGeocode = apply.shouldReverseGeocode,
        )
    }

    fun applyStoreSelectionL2(
        current: FormStoreLocationState,
        picked: StorePickResult,
    ): StoreLocationTransition {
        val storeName = picked.name
        if (!CoordTransform.isValidCoordinate(picked.latitude, picked.longitude)) {
            return StoreLocationTransition(
                next = current.copy(name = storeName),
            )
        }
        // A manual pick outranks a store, so only the name changes and the manual coordinates and
        // city stay.
        if (current.priority == LocationSourcePriority.L3_MANUAL) {
            return StoreLocationTransition(
                next = current.copy(name = storeName),
            )
        }
        // Store coordinates replace older ones. The store's trimmed city is used when it is
        // non-blank; otherwise a moved point clears the city so it is reverse geocoded.
        val apply = planLocationApply(
            current = current.location,
            lat = picked.latitude!!,
            lon = picked.longitude!!,
            explicitCity = picked.city?.trim()?.takeIf { it.isNotEmpty() },
            overrideWhenDifferent = true,
        )
        return StoreLocationTransition(
            next =
                FormStoreLocationState(
                    name = storeName,
                    location = apply.nextState,
                    priority = LocationSourcePriority.L2_STORE,
                ),
            true,
            shouldReverseGeocode = apply.shouldReverseGeocode,
        )
    }

    fun clearStoreOnly(current: FormStoreLocationState): StoreLocationTransition {
        // 有意不回退 priority，避免门店清空后又被自动定位静默注入。
        return StoreLocationTransition(
            next =
                current.copy(
                    name = "",
                ),
        )
    }

    fun applyManualLocationL3(
        current: FormStoreLocationState,
        lat: Double,
        lon: Double,
        explicitCity: String? = null,
    ): StoreLocationTransition {
        if (!CoordTransform.isValidCoordinate(lat, lon)) {
            return StoreLocationTransition(next = current)
        }
        // Manual picks overwrite whatever the current priority is.
        val apply = planLocationApply(
            current = current.location,
            lat = lat,
            lon = lon,
            explicitCity = explicitCity,
            overrideWhenDifferent = true,
        )
        return StoreLocationTransition(
            next =
                current.copy(
                    location = apply.nextState,
                    priority = LocationSourcePriority.L3_MANUAL,
                ),
            true,
            shouldReverseGeocode = apply.shouldReverseGeocode,
        )
    }

    /**
     * Clearing the coordinates also resets the priority to NONE, which lets a later automatic fix
     * write again.
     */
    fun clearLocationOnly(current: FormStoreLocationState): StoreLocationTransition =
        StoreLocationTransition(
            next =
                current.copy(
                    location =
                        FormLocationState(
                            latitude = null,
                            longitude = null,
                            city = "",
                        ),
                    priority = LocationSourcePriority.NONE,
                ),
        )

    /**
     * Writes the coordinates. An explicit city wins; otherwise a known city is kept unless the
     * coordinates moved and [overrideWhenDifferent] asks to drop it. A blank result city is looked up.
     */
    private fun planLocationApply(
        current: FormLocationState,
        lat: Double,
        lon: Double,
        explicitCity: String?,
        overrideWhenDifferent: Boolean,
    ): LocationApplyPlan {
        // The comparison is exact, so any change in either axis counts as a move.
        val moved = current.latitude != lat || current.longitude != lon
        // Example: the current state is 31.2, 121.4 with city "Shanghai" and the new point is
        // 31.3, 121.4 with no explicit city. With override on, moved is true, so city becomes ""
        // and shouldReverseGeocode is true. With override off, "Shanghai" is kept and no lookup
        // runs.
        val city = explicitCity ?: if (overrideWhenDifferent && moved) "" else current.city
        return LocationApplyPlan(
            nextState = FormLocationState(latitude = lat, longitude = lon, city = city),
            shouldReverseGeocode = explicitCity == null && city.isBlank(),
        )
    }
}
