/*
 * Caches geocoded locality records per lookup key, mirrors them to a persistent store and
 * publishes them as a state flow. load reads the store once. refresh walks the visible groups in
 * order and geocodes at most eight new keys per foreground cycle. It rewrites the whole map after
 * each lookup, with one mutex serializing every check-geocode-write step.
 */
package com.quaririo.zhengdian.data.map

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CityLabelCache(
    private val store: CityCacheStore,
    private val geocoder: HistoricalCityGeocoder,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Held across the geocoder call, so lookups from concurrent refreshes never overlap.
     */
    private val serial = Mutex()
    private val _records = MutableStateFlow<Map<String, CityCacheRecord>>(emptyMap())
    val records: StateFlow<Map<String, CityCacheRecord>> = _records.asStateFlow()
    private var loaded = false

    suspend fun load() = serial.withLock {
        if (loaded) return@withLock
        _records.value = store.read()
        loaded = true
    }

    suspend fun refresh(
        presentation: CityPresentation,
        orderedVisibleGroups: List<CityGroupId>,
        cycle: ForegroundCycle,
        isCurrent: (CityLookup) -> Boolean,
    ) {
        if (orderedVisibleGroups.isEmpty()) return
        load()
        for (groupId in orderedVisibleGroups) {
            val request = presentation.requestFor(groupId) ?: continue
            // Once eight keys have been tried in this cycle, including failed ones, this refresh
            // and any later refresh sharing the cycle stop.
            if (cycle.attemptedKeys.size >= FOREGROUND_LIMIT) return
            serial.withLock {
                if (!isCurrent(request) || request.key in cycle.attemptedKeys) return@withLock
                val current = _records.value[request.key]
                // Skip cells that already have an accepted label or are still waiting for their retry time.
                if (current != null && (presentation.acceptedLabel(groupId, current.rawLocality) != null || current.retryAfterMillis > nowMillis())) return@withLock
                // Without a geocoder the whole refresh stops.
                if (!geocoder.isAvailable()) return
                // Added before the call, so a throwing or empty lookup still counts toward the
                // limit and is not repeated this cycle.
                cycle.attemptedKeys += request.key
                val locality = try {
                    geocoder.locality(request.cell.center, Locale.forLanguageTag(request.language))
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    null
                }
                currentCoroutineContext().ensureActive()
                // The request may have gone stale while the call suspended, and then no record is
                // kept.
                if (!isCurrent(request)) return@withLock
                // A locality with no accepted label, including null from a failure, gets a retry
                // time one hour ahead.
                val record = if (presentation.acceptedLabel(groupId, locality) != null) CityCacheRecord(locality) else CityCacheRecord(locality, nowMillis() + RETRY_DELAY_MS)
                val updated = _records.value + (request.key to record)
                _records.value = updated
                store.write(updated)
            }
        }
    }

    /**
     * Shared by the refresh calls of one foreground cycle to pool their attempt budget.
     */
    class ForegroundCycle { internal val attemptedKeys = mutableSetOf<String>() }

    private companion object { const val FOREGROUND_LIMIT = 8; const val RETRY_DELAY_MS = 60L * 60L * 1000L }
}
