/*
 * Gets one current device location for the map as a DeviceLocationResult, first from a recent
 * cached fix and otherwise from a fresh single-fix request. fetchCurrentLocation checks
 * permission, then tries findBestFreshLastKnown, builds the list of enabled providers, and only
 * then calls requestSingleFix. requestSingleFix asks every listed provider at once and keeps the
 * first usable answer. Coordinates from both paths go through
 * ExifMetaReader.sanitizeExifCoordinates, and any fix for which it returns null is discarded.
 */
package com.quaririo.zhengdian.data.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.quaririo.zhengdian.data.media.ExifMetaReader
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object DeviceLocationFetcher {
    /** 默认超时（毫秒） */
    private const val DEFAULT_TIMEOUT_MS = 8_000L

    /** “本机位置”允许使用的已有 fix 的最大年龄（毫秒），默认 5 分钟 */
    private const val FRESH_CACHE_MAX_AGE_MS = 5 * 60 * 1000L

    /**
     * Either fine or coarse permission is enough; the same check gates both the cached lookup and
     * the live request.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * 获取一次当前设备位置。
     *
     * 策略：
     * - 优先读取系统已有的 lastKnownLocation（要求足够新，取精度最好的）
     * - 否则请求一次 getCurrentLocation（FusedProvider 优先，network/gps 兜底）
     * - 无权限返回 PermissionDenied，无可用 provider 返回 ProviderDisabled，其余失败或超时返回 TimeoutOrUnavailable
     */
    suspend fun fetchCurrentLocation(context: Context, timeoutMs: Long = DEFAULT_TIMEOUT_MS): DeviceLocationResult {
        val appContext = context.applicationContext
        if (!hasLocationPermission(appContext)) return DeviceLocationResult.PermissionDenied

        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return DeviceLocationResult.TimeoutOrUnavailable

        // If querying providers throws, the set is empty, so no cached fix is found and no
        // provider is listed, and the call ends as ProviderDisabled.
        val availableProviders = runCatching { locationManager.allProviders }.getOrDefault(emptyList<String>()).toSet()
        val cached = findBestFreshLastKnown(locationManager, availableProviders)
        if (cached != null) {
            return DeviceLocationResult.Success(cached)
        }

        // Only providers that exist and report enabled are requested; fused is considered only on
        // SDK S or later.
        val providers = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                LocationManager.FUSED_PROVIDER in availableProviders &&
                isProviderEnabledSafe(locationManager, LocationManager.FUSED_PROVIDER)
            ) {
                add(LocationManager.FUSED_PROVIDER)
            }
            if (LocationManager.NETWORK_PROVIDER in availableProviders &&
                isProviderEnabledSafe(locationManager, LocationManager.NETWORK_PROVIDER)
            ) {
                add(LocationManager.NETWORK_PROVIDER)
            }
            if (LocationManager.GPS_PROVIDER in availableProviders &&
                isProviderEnabledSafe(locationManager, LocationManager.GPS_PROVIDER)
            ) {
                add(LocationManager.GPS_PROVIDER)
            }
        }

        if (providers.isEmpty()) {
            return DeviceLocationResult.ProviderDisabled
        }

        // CancellationException is rethrown so cancellation of the caller's coroutine propagates
        // instead of being turned into a result; a SecurityException maps to PermissionDenied, and
        // any other failure becomes TimeoutOrUnavailable.
        val fix = runCatching { requestSingleFix(appContext, locationManager, providers, timeoutMs) }
            .getOrElse { err ->
                when (err) {
                    is CancellationException -> throw err
                    is SecurityException -> return DeviceLocationResult.PermissionDenied
                    else -> null
                }
            }
        return fix?.let { DeviceLocationResult.Success(it) } ?: DeviceLocationResult.TimeoutOrUnavailable
    }

    private fun findBestFreshLastKnown(locationManager: LocationManager, availableProviders: Set<String>): GeoPoint? {
        val nowMs = System.currentTimeMillis()
        // Unlike the live request, passive is also read here, and the provider list is filtered to
        // those that exist without checking whether they are enabled.
        val providers = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.PASSIVE_PROVIDER)
        }.filter { it in availableProviders }

        val fresh = providers
            .mapNotNull { p -> runCatching { locationManager.getLastKnownLocation(p) }.getOrNull() }
            .filter { loc ->
                val ageMs = nowMs - loc.time
                // Zero timestamps are dropped. The age window tolerates clocks up to 60 s ahead: a
                // fix 3 min old (ageMs 180000) is kept, one 6 min old (360000) is rejected.
                loc.time > 0 &&
                    ageMs in -60_000..FRESH_CACHE_MAX_AGE_MS &&
                    ExifMetaReader.sanitizeExifCoordinates(loc.latitude, loc.longitude) != null
            }

        // Smallest accuracy radius wins, and a missing or non-positive accuracy ranks last as
        // Float.MAX_VALUE. For example, 15 m beats 40 m, and between two 15 m fixes the newer one
        // wins.
        val best = fresh.minWithOrNull(
            compareBy<Location> { loc ->
                if (loc.hasAccuracy() && loc.accuracy > 0f) loc.accuracy else Float.MAX_VALUE
            }.thenByDescending { loc -> loc.time },
        ) ?: return null

        // Uses the pair returned by the sanitizer rather than the raw latitude and longitude.
        val (lat, lon) = ExifMetaReader.sanitizeExifCoordinates(best.latitude, best.longitude) ?: return null
        return GeoPoint(lat, lon)
    }

    private suspend fun requestSingleFix(
        context: Context,
        locationManager: LocationManager,
        providers: List<String>,
        timeoutMs: Long,
    ): GeoPoint? {
        // Each provider gets its own signal, so all requests can be cancelled together once one
        // succeeds, times out or is cancelled.
        val cancellationSignals = providers.map { CancellationSignal() }
        // Callbacks run on the main thread's executor.
        val executor = ContextCompat.getMainExecutor(context)
        try {
            return withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<GeoPoint?> { continuation ->
                    val resumed = AtomicBoolean(false)
                    // Counts providers that have not yet failed. With three providers, the third
                    // null or invalid result (or failed registration) takes it to 0 and resumes
                    // with null.
                    val pending = AtomicInteger(providers.size)

                    // On timeout or caller cancellation, withTimeoutOrNull cancels this
                    // continuation, and every outstanding request is stopped.
                    continuation.invokeOnCancellation {
                        cancellationSignals.forEach { signal -> runCatching { signal.cancel() } }
                    }

                    providers.forEachIndexed { idx, provider ->
                        try {
                            LocationManagerCompat.getCurrentLocation(
                                locationManager,
                                provider,
                                cancellationSignals[idx],
                                executor,
                            ) { loc ->
                                val pt = loc?.let {
                                    ExifMetaReader.sanitizeExifCoordinates(it.latitude, it.longitude)
                                }
                                if (pt != null) {
                                    // The resumed flag guarantees a single resume even if several
                                    // providers answer or the last failure races with a success.
                                    if (resumed.compareAndSet(false, true)) {
                                        // Stops the remaining providers once a usable point has
                                        // arrived.
                                        cancellationSignals.forEach { sig -> runCatching { sig.cancel() } }
                                        // Skips resuming a continuation that is already cancelled.
                                        if (continuation.isActive) {
                                            continuation.resume(GeoPoint(pt.first, pt.second))
                                        }
                                    }
                                } else {
                                    if (pending.decrementAndGet() == 0 && resumed.compareAndSet(false, true)) {
                                        if (continuation.isActive) {
                                            continuation.resume(null)
                                        }
                                    }
                                }
                            }
                        } catch (_: Throwable) {
                            // A provider whose registration throws counts as a failure, so the
                            // remaining providers still decide the outcome.
                            if (pending.decrementAndGet() == 0 && resumed.compareAndSet(false, true)) {
                                if (continuation.isActive) {
                                    continuation.resume(null)
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit path, including success and timeout, so no request stays
            // registered after the function returns.
            cancellationSignals.forEach { signal -> runCatching { signal.cancel() } }
        }
    }

    /**
     * A provider whose status query throws is treated as disabled.
     */
    private fun isProviderEnabledSafe(locationManager: LocationManager, provider: String): Boolean {
        return runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false)
    }
}
