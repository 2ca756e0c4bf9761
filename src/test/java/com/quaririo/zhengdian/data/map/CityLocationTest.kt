/*
 * Covers two ways of placing the user. CityReverseGeocoder turns coordinates or address fields
 * into a city name, falling back to the offline catalog within a rescue radius.
 * DeviceLocationFetcher reads the device's position from LocationManager and reports it as a
 * DeviceLocationResult. The location tests set up permission, providers and fixes on the shadowed
 * LocationManager before each fetch. The last test runs the fetch on the main dispatcher and idles
 * the main looper, so the pending request can receive its fix.
 */
package com.quaririo.zhengdian.data.map

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** A place resolved to its city (platform geocoder, then the offline catalog) and the device's own location. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CityLocationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aLocationResolvesToItsNearestCatalogCity() = runBlocking {
        // Robolectric's geocoder is present but knows no address, so the offline rescue answers.
        val hangzhou = CityReverseGeocoder.resolveCityCandidate(app, 30.25, 120.20, Locale.SIMPLIFIED_CHINESE)
        // The result carries both the name without 市 and the source that produced it.
        assertEquals(ResolvedCityCandidate("杭州", CityResolutionSource.OFFLINE_CATALOG_RESCUE), hangzhou)
        assertEquals("Hangzhou", CityReverseGeocoder.resolveCityCandidate(app, 30.25, 120.20, Locale.US)?.displayName)

        // 50 km from Chengdu: beyond the 20 km rescue radius, within the catalog's own 120 km.
        assertNull(CityReverseGeocoder.resolveCityCandidate(app, 30.57, 104.59, Locale.US))
        // lookupNearestCity uses the catalog's wider radius, so the same point 50 km from Chengdu
        // still gets a name.
        assertEquals("Chengdu", OfflineCityCatalog.lookupNearestCity(app, 30.57, 104.59, Locale.US))
        // A point in the open Pacific has no catalog city in range, so the lookup gives null.
        assertNull(OfflineCityCatalog.lookupNearestCity(app, 0.0, -150.0, Locale.US))
    }

    @Test
    fun platformAddressFieldsGiveTheCityName() {
        val zh = Locale.SIMPLIFIED_CHINESE
        // The first argument, a district, is passed over; the name comes from the third field with
        // 市 stripped.
        assertEquals("北京", CityReverseGeocoder.extractCityName("朝阳区", null, "北京市", zh))
        // 苏州市 with 市 stripped is chosen over the province 江苏省 in the third field.
        assertEquals("苏州", CityReverseGeocoder.extractCityName("苏州市", "苏州市", "江苏省", zh))
        // Only the third field is present, and its administrative-region suffix is removed,
        // leaving 香港.
        assertEquals("香港", CityReverseGeocoder.extractCityName(null, null, "香港特别行政区", zh))
        // In English the suffix Shi is dropped from the third field and the district is ignored.
        assertEquals("Shanghai", CityReverseGeocoder.extractCityName("Pudong District", null, "Shanghai Shi", Locale.US))
    }

    private fun fix(provider: String, lat: Double, lon: Double, accuracy: Float) = Location(provider).apply {
        latitude = lat
        longitude = lon
        this.accuracy = accuracy
        // The fix's time is set to now, so the fetch treats the fix as fresh.
        time = System.currentTimeMillis()
    }

    @Test
    fun deviceLocationComesFromTheLocationService() = runBlocking {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val shadowManager = shadowOf(manager)
        // No permission has been granted yet, so the fetch reports PermissionDenied and stops
        // there.
        assertEquals(DeviceLocationResult.PermissionDenied, DeviceLocationFetcher.fetchCurrentLocation(app))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // All three providers are turned off; with permission now granted, the result becomes
        // ProviderDisabled.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
            .forEach { shadowManager.setProviderEnabled(it, false) }
        assertEquals(DeviceLocationResult.ProviderDisabled, DeviceLocationFetcher.fetchCurrentLocation(app))

        // A fresh fix already held by the system is used without a new request; the more accurate one wins.
        shadowManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.20, 121.40, 80f))
        shadowManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737, 8f))
        // The coordinates come back exactly as the GPS fix held them, with no transform applied.
        assertEquals(
            DeviceLocationResult.Success(GeoPoint(31.2304, 121.4737)),
            DeviceLocationFetcher.fetchCurrentLocation(app),
        )
    }

    @Test
    fun aNewFixIsRequestedWhenTheSystemHoldsNone() {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val shadowManager = shadowOf(manager)
        // Only coarse permission is granted here, and it is enough for the fetch to reach a live
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        // Because the fetch is started on the main dispatcher, it runs only when the main looper
        // is idled.
        val result = CoroutineScope(Dispatchers.Main).async { DeviceLocationFetcher.fetchCurrentLocation(app) }
        // The first idle lets the fetch register its request, so that the simulated fix below has
        // a listener to reach.
        shadowOf(Looper.getMainLooper()).idle()
        shadowManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.5431, 114.0579, 10f))
        // The second idle delivers the fix and resumes the coroutine. getCompleted throws if the
        // coroutine has not finished by then.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DeviceLocationResult.Success(GeoPoint(22.5431, 114.0579)), result.getCompleted())
    }
}
