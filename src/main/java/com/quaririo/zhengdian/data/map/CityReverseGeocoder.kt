/*
 * Resolves a human-readable city name for a coordinate, first from the platform Geocoder and then,
 * if that yields nothing, from the bundled offline catalog within a fixed radius. The public
 * suspend entry points move to the IO dispatcher, pick the application context and a locale, and
 * feed the injectable internal resolveCityCandidate, which holds the precedence rule. Platform
 * lookups share one timeout and one address fetch that uses the listener API on API 33+ and a
 * single background thread on older releases. Provider fields are cleaned by extractCityName,
 * which folds Chinese and English municipality spellings and prefers the municipality over a
 * district-level locality.
 */
package com.quaririo.zhengdian.data.map

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Orchestrates city-name resolution for map results.
 *
 * Precedence:
 *   1. platform [Geocoder]
 *   2. bundled offline rescue within [OFFLINE_RESCUE_MAX_DISTANCE_KM]; used
 *      only when the system lookup misses
 */
object CityReverseGeocoder {
    /**
     * Bounds every platform lookup; when it expires the lookup yields null rather than throwing.
     */
    private const val GEOCODER_TIMEOUT_MS = 2_500L

    /** Default maximum distance (km) for the offline rescue lookup. */
    const val OFFLINE_RESCUE_MAX_DISTANCE_KM: Double = 20.0

    /**
     * Resolves the city name for [lat]/[lon] using the platform geocoder only.
     */
    suspend fun resolveSystemCity(
        context: Context,
        lat: Double,
        lon: Double,
        locale: Locale? = null,
    ): String? = withContext(Dispatchers.IO) {
        // Invalid coordinates short-circuit before a Geocoder is built.
        if (!CoordTransform.isValidCoordinate(lat, lon)) return@withContext null
        val appContext = context.applicationContext
        val resolvedLocale = locale ?: resolveAppLocale(appContext)
        resolveSystemCityOnIo(appContext, lat, lon, resolvedLocale)
    }

    /**
     * Offline rescue lookup via [OfflineCityCatalog] within [maxDistanceKm].
     */
    suspend fun resolveOfflineRescueCity(
        context: Context,
        lat: Double,
        lon: Double,
        locale: Locale? = null,
        maxDistanceKm: Double = OFFLINE_RESCUE_MAX_DISTANCE_KM,
    ): String? = withContext(Dispatchers.IO) {
        if (!CoordTransform.isValidCoordinate(lat, lon)) return@withContext null
        val appContext = context.applicationContext
        val resolvedLocale = locale ?: resolveAppLocale(appContext)
        // Returns whatever the catalog returns, with no trimming or blank check.
        OfflineCityCatalog.lookupNearestCity(appContext, lat, lon, resolvedLocale, maxDistanceKm)
    }

    /**
     * Resolves one map-search candidate with the shared precedence rule.
     */
    suspend fun resolveCityCandidate(
        context: Context,
        lat: Double,
        lon: Double,
        locale: Locale? = null,
    ): ResolvedCityCandidate? = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val resolvedLocale = locale ?: resolveAppLocale(appContext)
        // Coordinate validation happens inside this internal overload, so this wrapper does not
        // repeat it.
        resolveCityCandidate(
            lat = lat,
            lon = lon,
            locale = resolvedLocale,
            systemLookup = { pointLat, pointLon, pointLocale ->
                resolveSystemCityOnIo(appContext, pointLat, pointLon, pointLocale)
            },
            offlineRescueLookup = { pointLat, pointLon, pointLocale, maxDistanceKm ->
                OfflineCityCatalog.lookupNearestCity(appContext, pointLat, pointLon, pointLocale, maxDistanceKm)
            },
        )
    }

    /**
     * Takes both lookups as parameters so the precedence can be exercised without a Geocoder; the
     * offline lookup is always given OFFLINE_RESCUE_MAX_DISTANCE_KM, never a caller-chosen radius.
     */
    internal suspend fun resolveCityCandidate(
        lat: Double,
        lon: Double,
        locale: Locale,
        systemLookup: suspend (Double, Double, Locale) -> String?,
        offlineRescueLookup: (Double, Double, Locale, Double) -> String?,
    ): ResolvedCityCandidate? {
        if (!CoordTransform.isValidCoordinate(lat, lon)) return null

        // Any failure of the system lookup except cancellation counts as a miss; rethrowing
        // cancellation keeps a cancelled caller from falling through to the offline rescue.
        val platformCity = try {
            systemLookup(lat, lon, locale)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }?.trim()?.takeIf { it.isNotEmpty() }
        if (platformCity != null) {
            return ResolvedCityCandidate(platformCity, CityResolutionSource.SYSTEM_GEOCODER)
        }

        // Unlike the system lookup, exceptions from the offline lookup are not caught here and
        // reach the caller.
        val rescuedCity = offlineRescueLookup(
            lat,
            lon,
            locale,
            OFFLINE_RESCUE_MAX_DISTANCE_KM,
        )?.trim()?.takeIf { it.isNotEmpty() } ?: return null

        return ResolvedCityCandidate(rescuedCity, CityResolutionSource.OFFLINE_CATALOG_RESCUE)
    }

    /** [HistoricalCityGeocoder] backed by the same system provider as live resolution. */
    internal fun historical(context: Context): HistoricalCityGeocoder = object : HistoricalCityGeocoder {
        override suspend fun isAvailable(): Boolean = withContext(Dispatchers.IO) {
            runCatching { Geocoder.isPresent() }.getOrDefault(false)
        }

        // Checks cancellation before starting, then runs the fetch under NonCancellable so a
        // started platform call is not abandoned midway; the timeout still bounds it. The raw
        // locality is returned without extractCityName normalization.
        override suspend fun locality(center: CityCoordinate, locale: Locale): String? {
            currentCoroutineContext().ensureActive()
            return withContext(Dispatchers.IO + NonCancellable) {
                withTimeoutOrNull(GEOCODER_TIMEOUT_MS) {
                    val address = fetchFirstAddress(
                        context.applicationContext,
                        center.lat,
                        center.lon,
                        locale,
                    )
                    address?.locality
                }
            }
        }
    }

    internal suspend fun resolveSystemCityOnIo(
        context: Context,
        lat: Double,
        lon: Double,
        locale: Locale,
    ): String? {
        return try {
            resolveViaPlatformGeocoder(context, lat, lon, locale)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }

    private suspend fun resolveViaPlatformGeocoder(
        context: Context,
        lat: Double,
        lon: Double,
        locale: Locale,
    ): String? {
        if (!Geocoder.isPresent()) return null

        // Both a null address and a timeout produce null.
        return withTimeoutOrNull(GEOCODER_TIMEOUT_MS) {
            val address = fetchFirstAddress(context, lat, lon, locale) ?: return@withTimeoutOrNull null
            extractCityName(
                locality = address.locality,
                subAdminArea = address.subAdminArea,
                adminArea = address.adminArea,
                locale = locale,
            )
        }
    }

    private suspend fun fetchFirstAddress(
        context: Context,
        lat: Double,
        lon: Double,
        locale: Locale,
    ): Address? {
        // Constructor failures become null instead of an exception.
        val geocoder = runCatching { Geocoder(context, locale) }.getOrNull()
            ?: return null

        return suspendCancellableCoroutine { continuation ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Guards against resuming twice, since the callback and the catch block could both
                // report an outcome.
                val done = AtomicBoolean(false)
                try {
                    geocoder.getFromLocation(
                        lat,
                        lon,
                        1,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                resumeOnce(done, continuation, addresses.firstOrNull())
                            }

                            override fun onError(errorMessage: String?) {
                                resumeOnce(done, continuation, null)
                            }
                        },
                    )
                } catch (_: Exception) {
                    resumeOnce(done, continuation, null)
                }
            } else if (legacyBusy.compareAndSet(false, true)) {
                legacyExecutor.execute {
                    val result = try {
                        @Suppress("DEPRECATION")
                        if (continuation.isActive) {
                            geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()
                        } else {
                            null
                        }
                    } catch (_: Exception) {
                        null
                    } finally {
                        // Clears the busy flag before resuming, so a caller that retries right
                        // after resumption is not rejected.
                        legacyBusy.set(false)
                    }
                    continuation.resume(result)
                }
            } else {
                continuation.resume(null)
            }
        }
    }

    private fun resumeOnce(
        finished: AtomicBoolean,
        continuation: CancellableContinuation<Address?>,
        address: Address?,
    ) {
        // The first caller to flip the flag resumes; later callers are ignored.
        if (finished.compareAndSet(false, true)) {
            continuation.resume(address)
        }
    }

    /**
     * Created only on first use of the pre-API-33 path; its single thread runs legacy lookups one
     * at a time.
     */
    private val legacyExecutor by lazy { Executors.newSingleThreadExecutor() }
    private val legacyBusy = AtomicBoolean(false)

    /**
     * Canonical names returned for the municipalities; index order matches enMunicipalities.
     */
    private val zhMunicipalities = listOf("北京", "上海", "天津", "重庆")
    private val enMunicipalities = listOf("Beijing", "Shanghai", "Tianjin", "Chongqing")
    private val zhDistrictSuffixes = listOf("区", "區", "县", "縣")

    /**
     * Pure selection and normalization for provider fields.
     *
     * Prefer municipality over a sub-district locality (e.g. 北京市 vs 朝阳区).
     */
    internal fun extractCityName(
        locality: String?,
        subAdminArea: String?,
        adminArea: String?,
        locale: Locale = Locale.getDefault(),
    ): String? {
        val loc = normalizeCandidate(locality, locale)
        val sub = normalizeCandidate(subAdminArea, locale)
        val admin = normalizeCandidate(adminArea, locale)

        val municipality = matchMunicipality(admin, locale)
        // The municipality wins when locality is absent, already names it, or looks like a
        // district; any other locality is kept.
        if (municipality != null &&
            (loc == null || loc.equals(municipality, ignoreCase = true) || looksLikeSubDistrict(loc))
        ) {
            return municipality
        }

        // Otherwise the first non-null field in order locality, sub-admin area, admin area is
        // used, e.g. "杭州市" with "浙江省" gives "杭州".
        return loc ?: sub ?: admin
    }

    private fun normalizeCandidate(raw: String?, locale: Locale): String? {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (locale.language.equals("zh", ignoreCase = true)) {
            // Containment, not equality, so "香港特别行政区" collapses to "香港".
            if (value.contains("香港")) return "香港"
            if (value.contains("澳门") || value.contains("澳門")) return "澳门"
            for (muni in zhMunicipalities) {
                if (value == muni || value == "${muni}市") return muni
            }
            // The length check keeps two-character names such as "X市" whole; "杭州市" becomes "杭州".
            if (value.length >= 3 && value.endsWith("市")) {
                return value.dropLast(1)
            }
            if (value.endsWith("特别行政区") || value.endsWith("特別行政區")) {
                // The suffix is five characters; if nothing remains after removing it, the
                // original value is kept.
                return value.dropLast(5).trim().takeIf { it.isNotEmpty() } ?: value
            }
            return value
        }
        // Non-Chinese locales fold case-insensitive variants like "beijing shi" to the canonical
        // spelling.
        for (muni in enMunicipalities) {
            if (value.equals(muni, ignoreCase = true) ||
                value.equals("$muni Shi", ignoreCase = true) ||
                value.equals("$muni Municipality", ignoreCase = true) ||
                value.equals("$muni City", ignoreCase = true)
            ) {
                return muni
            }
        }
        return value
    }

    private fun matchMunicipality(cleaned: String?, locale: Locale): String? {
        if (cleaned == null) return null
        if (locale.language.equals("zh", ignoreCase = true)) {
            // Chinese matching is exact, so it depends on normalizeCandidate having already
            // removed "市".
            return zhMunicipalities.firstOrNull { cleaned == it }
        }
        return enMunicipalities.firstOrNull { cleaned.equals(it, ignoreCase = true) }
    }

    private fun looksLikeSubDistrict(name: String): Boolean {
        // Chinese and English suffixes are both checked whatever the locale.
        if (zhDistrictSuffixes.any { name.endsWith(it) }) return true
        return name.endsWith(" District", ignoreCase = true) ||
            name.endsWith(" County", ignoreCase = true)
    }

    /** App-selected locale first, then system, then process default. */
    internal fun resolveAppLocale(context: Context): Locale {
        // Failures of the AppCompat call are treated like an empty list.
        val appLocales = runCatching { AppCompatDelegate.getApplicationLocales() }.getOrNull()
        if (appLocales != null && !appLocales.isEmpty) {
            // A null first entry falls through to the configuration locales.
            appLocales[0]?.let { return it }
        }
        val configured = context.resources.configuration.locales
        if (!configured.isEmpty) {
            configured[0]?.let { return it }
        }
        return Locale.getDefault()
    }
}
