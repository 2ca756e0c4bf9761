/*
 * Result of a device location request: a point on success, or one of three failure kinds.
 */
package com.quaririo.zhengdian.data.map

sealed interface DeviceLocationResult {
    data class Success(val point: GeoPoint) : DeviceLocationResult

    data object PermissionDenied : DeviceLocationResult

    data object ProviderDisabled : DeviceLocationResult

    data object TimeoutOrUnavailable : DeviceLocationResult
}
