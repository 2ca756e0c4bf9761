/*
 * Builds five entries in memory, not in a database, and checks buildHarvestSnapshot's counts,
 * store ranking, city clusters, stickers and flavour groups against them. The same entries are
 * then shown in MeScreen through ComposeWindows, where the stores sheet and one store's visit
 * history are opened by clicks. City names come from CityGrouping over the offline catalog, and
 * the geocoder handed to the label cache reports itself unavailable and returns nothing.
 */
package com.quaririo.zhengdian.ui.screens

import android.app.Application
import androidx.compose.runtime.Composable
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.map.CityCoordinate
import com.quaririo.zhengdian.data.map.CityGrouping
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.map.HistoricalCityGeocoder
import com.quaririo.zhengdian.data.map.LocalCityCacheStore
import com.quaririo.zhengdian.data.map.OfflineCityCatalog
import com.quaririo.zhengdian.data.map.androidCityNames
import com.quaririo.zhengdian.data.map.cityLocale
import com.quaririo.zhengdian.data.map.cityPoint
import com.quaririo.zhengdian.data.map.cityScripts
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.HarvestFlavorKind
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The me tab with five meals in two cities and three stores. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MeScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A fixed zone keeps the hour of each meal stable on any machine, so 23:00 stays late at night
     * and 7:30 stays early.
     */
    private val zone = ZoneId.of("Asia/Shanghai")

    /**
     * Each entry's title is its id and it has exactly one photo, named after the id; cutout marks
     * the photo as a cut-out.
     */
    private fun entry(id: String, store: String?, city: String?, at: LocalDateTime, category: String? = null, cutout: Boolean = false) =
        EntryWithPhotos(
            EntryEntity(
                id = id, datetime = at.atZone(zone).toInstant().toEpochMilli(), createdAt = 0L, updatedAt = 0L,
                title = id, store = store, city = city,
            ),
            listOf(PhotoEntity(id = "p$id", entryId = id, fileName = "$id.jpg", category = category, isCutout = cutout)),
        )

    /**
     * Entry 2's store has surrounding spaces, entry 5 has neither store nor city, and March 7,
     * 2026 is a Saturday.
     */
    private val entries = listOf(
        entry("1", "老王面馆", "北京", LocalDateTime.of(2026, 3, 7, 12, 0), cutout = true),
        entry("2", " 老王面馆 ", "北京", LocalDateTime.of(2026, 3, 9, 23, 0)),
        entry("3", "喜茶", "上海", LocalDateTime.of(2026, 3, 10, 15, 0), category = "drink", cutout = true),
        entry("4", "生煎铺", "上海", LocalDateTime.of(2026, 3, 11, 7, 30)),
        entry("5", null, null, LocalDateTime.of(2026, 3, 12, 12, 0)),
    )

    @Test
    fun snapshotCountsStoresCitiesStickersAndFlavours() {
        // Built as of March 20, 2026, in the same zone the entries were stamped in.
        val snapshot = buildHarvestSnapshot(entries, LocalDate.of(2026, 3, 20), zone)
        val summary = snapshot.ticketSummary
        // Five meals; three stores once entry 2's name is trimmed; two cities, since entry 5 has
        // none; two stickers, from the two cut-out photos of entries 1 and 3.
        assertEquals(listOf(5, 3, 2, 2), listOf(summary.totalMeals, summary.storeCount, summary.cityCount, summary.stickerCount))
        // The store's name is trimmed, so both visits count for one store, which ranks first.
        assertEquals(listOf("老王面馆" to 2, "喜茶" to 1, "生煎铺" to 1), snapshot.allStores.map { it.storeName to it.visitCount })
        // Only the store with two visits counts as regular.
        assertEquals(listOf("老王面馆"), snapshot.regularStores.map { it.storeName })
        // Two cities with two entries each, expected with Shanghai first.
        assertEquals(listOf("上海", "北京"), snapshot.cityClusters.map { it.cityName })
        // Stickers newest first: entry 3 (March 10) before entry 1 (March 7).
        assertEquals(listOf("3", "1"), snapshot.allStickers.map { it.entry.entry.id })
        val flavours = snapshot.flavorClusters.associate { it.flavorKind to it.entries.map { e -> e.entry.id } }
        // Entry 2 at 23:00 is late night, 4 at 7:30 early, 3's drink photo a drink, 1 at noon on a
        // Saturday a weekend feast; entry 5, Thursday noon, is in none.
        assertEquals(listOf("2"), flavours[HarvestFlavorKind.LATE_NIGHT])
        assertEquals(listOf("4"), flavours[HarvestFlavorKind.EARLY_BIRD])
        assertEquals(listOf("3"), flavours[HarvestFlavorKind.DRINK_LOVER])
        assertEquals(listOf("1"), flavours[HarvestFlavorKind.WEEKEND_FEAST])
        assertEquals(null, flavours[HarvestFlavorKind.SWEET_TOOTH])
    }

    /**
     * Lazy, so the catalog is loaded only when the me tab is composed; the grouping is built from
     * each entry's city point.
     */
    private val presentation by lazy {
        val locale = cityLocale(Locale.SIMPLIFIED_CHINESE)
        val grouping = CityGrouping(OfflineCityCatalog.load(app), androidCityNames).snapshot(entries.map { it.entry.cityPoint() })
        CityPresentation(grouping, locale, cityScripts(locale))
    }

    @Composable
    private fun meTab() {
        val noGeocoder = object : HistoricalCityGeocoder {
            override suspend fun isAvailable() = false

            override suspend fun locality(center: CityCoordinate, locale: Locale): String? = null
        }
        ZhengdianTheme {
            // Positional arguments in MeScreen's order, with the week start taken from the system.
            MeScreen(
                entries, presentation.display(), presentation, CityLabelCache(LocalCityCacheStore(app), noGeocoder), true,
                { null }, WeekStartPreference.SYSTEM, {}, {}, {}, {}, {},
            )
        }
    }

    @After
    fun releaseFrameClock() = ComposeWindows.release()

    @Test
    fun storesSheetListsEachStoreAndOpensItsVisits() {
        ComposeWindows.host { meTab() }
        // Before the sheet opens, 喜茶 is not among the tab's texts.
        assertFalse("喜茶" in ComposeWindows.texts())
        // The label carries the store count from the snapshot, three here.
        ComposeWindows.click("去过的 3 家店")
        val texts = ComposeWindows.texts()
        assertTrue(texts.toString(), listOf("常去的、偶遇的，都在这里", "老王面馆", "喜茶", "生煎铺").all { it in texts })
        // A store of the list opens its visits.
        ComposeWindows.click("生煎铺")
        val history = ComposeWindows.texts()
        // One visit, entry 4 shown by its title, which is its id, and a single numbered visit, #1.
        assertTrue(history.toString(), listOf("共光顾 1 次", "4", "#1").all { it in history })
        assertFalse(history.toString(), "喜茶" in history || "#2" in history)
    }
}
