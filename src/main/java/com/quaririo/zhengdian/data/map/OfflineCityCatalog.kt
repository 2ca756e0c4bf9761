/*
 * Finds the catalog city nearest to a WGS-84-style coordinate by scanning every entry with the
 * haversine formula, and returns it only if it lies within a distance cap. The companion's load
 * parses the bundled JSON asset once and shares the result through a volatile cache guarded by a
 * lock. The context-taking lookups call load first, then delegate to the instance methods, using
 * the catalog's own default cap when no cap is passed. A parse failure yields an empty, uncached
 * catalog, so lookups return null until a later load succeeds.
 */
package com.quaririo.zhengdian.data.map

import android.content.Context
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json

/**
 * Instances come only from fromCities, which stores a copy of the caller's list so later changes
 * to that list do not reach the catalog.
 */
class OfflineCityCatalog private constructor(
    val cities: List<OfflineCity>,
    val defaultMaxDistanceKm: Double,
) {

    /**
     * Maps the nearest record to its name for the given locale, or null when no city qualifies.
     */
    fun lookupNearestCity(
        lat: Double,
        lon: Double,
        locale: Locale = Locale.getDefault(),
        maxDistanceKm: Double = defaultMaxDistanceKm,
    ): String? = lookupNearestRecord(
        lat = lat,
        lon = lon,
        maxDistanceKm = maxDistanceKm,
    )?.localizedName(locale)

    fun lookupNearestRecord(
        lat: Double,
        lon: Double,
        maxDistanceKm: Double = defaultMaxDistanceKm,
    ): OfflineCity? {
        if (!CoordTransform.isValidCoordinate(lat, lon)) return null
        // A NaN, infinite or negative cap rejects the query outright; a cap of zero matches only a
        // city at distance exactly zero.
        if (!maxDistanceKm.isFinite() || maxDistanceKm < 0.0) return null

        var nearestCity: OfflineCity? = null
        var nearestDistanceKm = Double.MAX_VALUE
        for (candidate in cities) {
            val distanceKm = haversineDistanceKm(
                lat1 = lat,
                lon1 = lon,
                lat2 = candidate.lat,
                lon2 = candidate.lon,
            )
            // Strict comparison keeps the earlier list entry when two cities are equally close; an
            // empty list leaves nearestCity null.
            if (distanceKm < nearestDistanceKm) {
                nearestCity = candidate
                nearestDistanceKm = distanceKm
            }
        }

        // The cap is checked only after the full scan, so a nearest city 130 km away returns null
        // under the 120 km default.
        return nearestCity?.takeIf { nearestDistanceKm <= maxDistanceKm }
    }

    companion object {
        const val ASSET_PATH: String = "map/cities-offline.json"
        const val DEFAULT_MAX_DISTANCE_KM: Double = 120.0

        private const val EARTH_RADIUS_KM: Double = 6371.0088

        private val json: Json = Json { ignoreUnknownKeys = true }

        @Volatile
        private var cachedInstance: OfflineCityCatalog? = null

        fun load(context: Context): OfflineCityCatalog {
            // Lock-free fast path; the volatile field makes a catalog published by another thread
            // visible here.
            cachedInstance?.let { return it }
            return synchronized(this) {
                // A failed load yields an uncached empty catalog, so later calls retry the asset.
                cachedInstance ?: runCatching {
                    context.applicationContext.assets.open(ASSET_PATH)
                        .bufferedReader()
                        .use { reader -> loadFromJson(reader.readText()) }
                }.getOrNull()?.also { catalog ->
                    cachedInstance = catalog
                } ?: fromCities(emptyList())
            }
        }

        /**
         * Decoding errors propagate to the caller; only load catches them.
         */
        fun loadFromJson(rawJson: String): OfflineCityCatalog {
            val dataset = json.decodeFromString<OfflineCityDataset>(rawJson)
            return fromCities(
                cities = dataset.cities,
                defaultMaxDistanceKm = dataset.defaultMaxDistanceKm
                    .takeIf { it.isFinite() && it > 0.0 }
                    ?: DEFAULT_MAX_DISTANCE_KM,
            )
        }

        fun fromCities(
            cities: List<OfflineCity>,
            defaultMaxDistanceKm: Double = DEFAULT_MAX_DISTANCE_KM,
        ): OfflineCityCatalog = OfflineCityCatalog(
            cities = cities.toList(),
            defaultMaxDistanceKm = defaultMaxDistanceKm,
        )

        fun lookupNearestCity(
            context: Context,
            lat: Double,
            lon: Double,
            locale: Locale = Locale.getDefault(),
            maxDistanceKm: Double? = null,
        ): String? = load(context).let { catalog ->
            catalog.lookupNearestCity(
                lat = lat,
                lon = lon,
                locale = locale,
                maxDistanceKm = maxDistanceKm ?: catalog.defaultMaxDistanceKm,
            )
        }

        fun lookupNearestRecord(
            context: Context,
            lat: Double,
            lon: Double,
            maxDistanceKm: Double? = null,
        ): OfflineCity? = load(context).let { catalog ->
            catalog.lookupNearestRecord(
                lat = lat,
                lon = lon,
                maxDistanceKm = maxDistanceKm ?: catalog.defaultMaxDistanceKm,
            )
        }

        fun haversineDistanceKm(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double,
        ): Double {
            val deltaLat = Math.toRadians(lat2 - lat1)
            // The longitude difference passes through normalizeCityLongitude before conversion to
            // radians.
            val deltaLon = Math.toRadians(normalizeCityLongitude(lon2 - lon1))
            val latitude1 = Math.toRadians(lat1)
            val latitude2 = Math.toRadians(lat2)

            val chord = sin(deltaLat / 2.0).pow(2.0) +
                cos(latitude1) * cos(latitude2) * sin(deltaLon / 2.0).pow(2.0)
            // Clamping stops rounding from pushing the value past 1, which would make asin return
            // NaN; one degree of latitude comes out near 111.2 km.
            val angularDistance = 2.0 * asin(sqrt(chord.coerceIn(0.0, 1.0)))
            return EARTH_RADIUS_KM * angularDistance
        }
    }
}
