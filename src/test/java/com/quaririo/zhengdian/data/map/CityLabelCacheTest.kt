/*
 * Exercises CityLabelCache, which asks a HistoricalCityGeocoder for localized names of local city
 * groups. It stores the answers through LocalCityCacheStore, so a new cache can load them. A fake
 * geocoder returns a settable name and counts its lookups, which shows when refresh skips a query.
 * The presentation holds one local group for a Chinese-named town shown in an English locale, and
 * display relabels that group from the cache's records.
 */
package com.quaririo.zhengdian.data.map

import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** City labels in the user's language, looked up for cities outside the catalog and kept on disk. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CityLabelCacheTest {
    private val app = RuntimeEnvironment.getApplication()

    private class NamingGeocoder(var name: String?) : HistoricalCityGeocoder {
        var lookups = 0

        override suspend fun isAvailable() = true

        // A lookup is counted even when the returned name is null.
        override suspend fun locality(center: CityCoordinate, locale: Locale): String? = name.also { lookups++ }
    }

    private val presentation: CityPresentation by lazy {
        // A single point named 吉安市 gives one local group, whose id is the town value below.
        val snapshot = CityGrouping(OfflineCityCatalog.load(app), androidCityNames)
            .snapshot(listOf(CityClusterPoint("t1", 27.10, 114.97, "吉安市")))
        CityPresentation(snapshot, Locale.US, cityScripts(Locale.US))
    }
    private val town = CityGroupId.Local("t1")

    @Test
    fun aLookedUpNameLabelsTheCityAndIsKeptOnDisk() = runBlocking {
        // Before any refresh, the English locale still shows the stored Chinese name without 市.
        assertEquals("吉安", presentation.display().labelForEntry("t1"))
        val cache = CityLabelCache(LocalCityCacheStore(app), NamingGeocoder("Ji'an"))
        cache.refresh(presentation, listOf(town), CityLabelCache.ForegroundCycle()) { true }
        assertEquals("Ji'an", presentation.display(cache.records.value).labelForEntry("t1"))

        val reloaded = CityLabelCache(LocalCityCacheStore(app), NamingGeocoder(null))
        // The second geocoder answers null, so records equal to the first cache's records can only
        // have been read from disk.
        reloaded.load()
        assertEquals(cache.records.value, reloaded.records.value)
    }

    @Test
    fun aNameOfAnotherCatalogCityIsRejectedAndRetriedAfterAnHour() = runBlocking {
        var now = 1_000L
        val geocoder = NamingGeocoder("Beijing")
        // The trailing lambda serves as the cache's clock, so the test moves time by changing now.
        val cache = CityLabelCache(LocalCityCacheStore(app), geocoder) { now }
        cache.refresh(presentation, listOf(town), CityLabelCache.ForegroundCycle()) { true }
        assertEquals("吉安", presentation.display(cache.records.value).labelForEntry("t1"))
        // A name that matches another catalog city is stored but not shown. It is kept with a
        // retry time one hour later: 1,000 + 3,600,000 ms.
        assertEquals(CityCacheRecord("Beijing", 1_000L + 3_600_000L), cache.records.value.values.single())

        cache.refresh(presentation, listOf(town), CityLabelCache.ForegroundCycle()) { true }
        // Within that hour, the second refresh made no new lookup.
        assertEquals(1, geocoder.lookups)
        // This moves now to 3,601,001 ms, just past the stored retry time of 3,601,000, so the
        // next refresh looks the name up again and accepts it.
        now += 3_600_001L
        geocoder.name = "Ji'an"
        cache.refresh(presentation, listOf(town), CityLabelCache.ForegroundCycle()) { true }
        assertEquals(2, geocoder.lookups)
        assertEquals("Ji'an", presentation.display(cache.records.value).labelForEntry("t1"))
    }
}
