/*
 * Checks how CityGrouping assigns map points to cities, using the offline catalog loaded through
 * the application and the androidCityNames naming. It also checks how CityPresentation and
 * buildCityClusters turn the resulting snapshot into labelled clusters. Each test builds a
 * snapshot from points, then either inspects the snapshot's group and orphan data directly or
 * renders display names for a locale. The shared entry list mixes named and unnamed points near
 * three cities with one entry that has no coordinates.
 */
package com.quaririo.zhengdian.data.map

import com.quaririo.zhengdian.data.db.EntryEntity
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Entries grouped by city against the bundled offline catalog, as the view model and map screen join it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CityGroupingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only the id, coordinates and city matter here; the timestamps are zero and every other field
     * keeps its default.
     */
    private fun entry(id: String, lat: Double?, lon: Double?, city: String?) =
        EntryEntity(id = id, datetime = 0L, createdAt = 0L, updatedAt = 0L, city = city, latitude = lat, longitude = lon)

    /**
     * The unnamed entries a2 and c1 still join clusters, as the expected counts of 2, 2 and 1
     * show. d1 has no coordinates and is counted in no cluster.
     */
    private val entries = listOf(
        entry("a1", 39.91, 116.40, "北京市"),
        entry("a2", 39.95, 116.35, null),
        entry("b1", 31.22, 121.48, "Shanghai"),
        entry("c1", 30.66, 104.06, null),
        entry("c2", 30.57, 104.07, "成都"),
        entry("d1", null, null, null),
    )

    private fun clusters(grouping: CityGrouping, locale: Locale): List<CityCluster> {
        // cityPoint converts each entity into the CityClusterPoint form that the grouping takes.
        val snapshot = grouping.snapshot(entries.map { it.cityPoint() })
        // The mapped locale is handed to both the presentation and cityScripts, so the two agree
        // on the language.
        val cityLocale = cityLocale(locale)
        return buildCityClusters(CityPresentation(snapshot, cityLocale, cityScripts(cityLocale)).display()).clusters
    }

    @Test
    fun entriesInThreeCitiesFormThreeNamedClusters() {
        val grouping = CityGrouping(OfflineCityCatalog.load(app), androidCityNames)

        val zh = clusters(grouping, Locale.SIMPLIFIED_CHINESE)
        // The stored name 北京市 is shown without 市, and Beijing counts a2 even though a2 has no
        // stored city.
        assertEquals(listOf("北京", "成都", "上海"), zh.map { it.displayName })
        assertEquals(listOf(2, 2, 1), zh.map { it.count })
        // The cluster lists its entry ids as a1 then a2, the same order they have in the input.
        assertEquals(listOf("a1", "a2"), zh.first().entryIds)

        val en = clusters(grouping, Locale.US)
        assertEquals(listOf("Beijing", "Chengdu", "Shanghai"), en.map { it.displayName })
    }

    @Test
    fun namesOutsideTheCatalogFormLocalGroupsAndUnnamedFarPointsStayOrphans() {
        val grouping = CityGrouping(OfflineCityCatalog.load(app), androidCityNames)
        val snapshot = grouping.snapshot(
            listOf(
                // Two spellings of one town 5 km apart, in different scripts, join one local group.
                CityClusterPoint("t1", 27.10, 114.97, "吉安市"),
                CityClusterPoint("t2", 27.13, 115.01, "Ji'an"),
                // Unnamed and more than 20 km from every catalog city and group.
                CityClusterPoint("o1", 45.0, 100.0, null),
            ),
        )
        // The local group takes its id from t1, and t2 joins it even though t2 carries a Latin
        // spelling.
        val local = snapshot.groupByEntry.getValue("t1")
        assertEquals(CityGroupId.Local("t1"), local)
        assertEquals(local, snapshot.groupByEntry["t2"])
        // o1 belongs to no group and is listed among the orphans instead.
        assertEquals(listOf("o1"), snapshot.orphanPointIds)

        val display = CityPresentation(snapshot, Locale.SIMPLIFIED_CHINESE, cityScripts(Locale.SIMPLIFIED_CHINESE)).display()
        // In a Chinese locale, t2 is labelled with the Chinese name without 市, even though t2
        // itself carried the Latin spelling.
        assertEquals("吉安", display.labelForEntry("t2"))
    }

    @Test
    fun aNewUnnamedEntryTakesTheCatalogNameOfItsCity() {
        val grouping = CityGrouping(OfflineCityCatalog.load(app), androidCityNames)
        val existing = entries.map { it.cityPoint() }
        // The point arrives with no city, and prepareNewPoint fills in a catalog city name taken
        // from its coordinates.
        val prepared = grouping.prepareNewPoint(existing, CityClusterPoint("n1", 30.28, 120.16, null))
        assertEquals("杭州", prepared.city)

        val before = grouping.snapshot(existing)
        val after = grouping.snapshot(existing + prepared)
        // firstCity compares the snapshots from before and after the point was added. It returns
        // the new point's group when that group had no entries before.
        assertEquals(CityGroupId.Catalog(7), grouping.firstCity(before, after, "n1"))
        // Joining Beijing, which already has entries, is no first city.
        val inBeijing = CityClusterPoint("n2", 39.90, 116.41, null)
        assertEquals(null, grouping.firstCity(before, grouping.snapshot(existing + inBeijing), "n2"))
    }
}
