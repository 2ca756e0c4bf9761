/*
 * Hosts FoodMapScreen in a Robolectric ComponentActivity over four entries (two in Beijing, one in
 * Shanghai, one without a place). It reads back the MapLibre map's GeoJSON sources, its camera and
 * the Compose semantics to check pins, city pills, taps, the places sheet and the empty state.
 * show builds the city presentation from the offline catalog with a geocoder that reports itself
 * unavailable. Style loading runs off the main thread, so idle advances the looper and sleeps in
 * turns, and map, tap and click each end with it. nodes walks every window the window manager
 * holds, so the places sheet's rows can be found and clicked.
 */
package com.quaririo.zhengdian.ui.screens

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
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
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.quaririo.zhengdian.ui.ComposeWindows
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The map tab with meals in Beijing and Shanghai, read back from the stand-in map. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FoodMapScreenTest {
    @After
    fun releaseFrameClock() = ComposeWindows.release()

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Collects the entry ids passed to onEntryClick.
     */
    private val opened = mutableListOf<String>()
    private lateinit var activity: ComponentActivity

    /**
     * Day numbers become whole days since the epoch, so a larger day is a later meal. For example,
     * day 3 gives 259_200_000 ms. Located meals therefore run a1, then a2, then b1, newest first.
     */
    private fun entry(id: String, title: String, lat: Double?, lon: Double?, city: String?, day: Long) = EntryWithPhotos(
        EntryEntity(
            id = id, datetime = day * 86_400_000L, createdAt = 0L, updatedAt = 0L, title = title,
            city = city, latitude = lat, longitude = lon,
        ),
        emptyList(),
    )

    /**
     * a2 has coordinates but no city name, yet Beijing's pill counts it ("北京 · 2 餐"), so grouping
     * follows coordinates. x1 has no place and must appear nowhere on the map.
     */
    private val entries = listOf(
        entry("a1", "炸酱面", 39.91, 116.40, "北京市", 3),
        entry("a2", "烤鸭", 39.95, 116.35, null, 2),
        entry("b1", "生煎", 31.22, 121.48, "上海", 1),
        entry("x1", "没有位置", null, null, null, 4),
    )

    private fun show(items: List<EntryWithPhotos>) {
        // A Simplified Chinese locale makes city labels come out as 北京 and 上海.
        val cityLocale = cityLocale(Locale.SIMPLIFIED_CHINESE)
        val snapshot = CityGrouping(OfflineCityCatalog.load(app), androidCityNames)
            .snapshot(items.map { it.entry.cityPoint() })
        val presentation = CityPresentation(snapshot, cityLocale, cityScripts(cityLocale))
        // The geocoder is never available and names no locality, so labels come only from the
        // catalog and the local cache.
        val noGeocoder = object : HistoricalCityGeocoder {
            override suspend fun isAvailable() = false

            override suspend fun locality(center: CityCoordinate, locale: Locale): String? = null
        }
        // setup takes the activity through create, start and resume before content is set.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ZhengdianTheme {
                FoodMapScreen(
                    entries = items,
                    display = presentation.display(),
                    presentation = presentation,
                    cityCache = CityLabelCache(LocalCityCacheStore(app), noGeocoder),
                    isActive = true,
                    resolvePhoto = { null },
                    onEntryClick = { opened += it },
                )
            }
        }
        idle()
    }

    /** Style loading and pill baking run off the main thread: wait for them in real time. */
    private fun idle() = repeat(12) {
        // Twelve rounds of 500 ms looper time plus 40 ms real sleep give about 6 s of looper time
        // and about half a second of wall time for off-thread work to post back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(40)
    }

    /**
     * A depth-first search in pre-order that returns the first view of the type, or null.
     */
    private fun <T : Any> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    private fun mapView() = find(activity.window.decorView, MapView::class.java)!!

    private fun map(): MapLibreMap {
        var map: MapLibreMap? = null
        // The callback may run only after the looper turns, so idle runs before the map is read;
        // !! fails if it never arrived.
        mapView().getMapAsync { map = it }
        idle()
        return map!!
    }

    /**
     * Reads one string property from every feature of a GeoJSON source; !! fails if the style
     * lacks that source.
     */
    private fun Style.ids(sourceId: String, property: String) =
        getSourceAs<GeoJsonSource>(sourceId)!!.features.map { it.getStringProperty(property) }

    private fun tap(map: MapLibreMap, at: LatLng) {
        // The point is projected to screen pixels, then DOWN and UP are sent at the same instant
        // and spot so the map sees a click, not a drag.
        val point = map.projection.toScreenLocation(at)
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, point.x, point.y, 0))
        }
        idle()
    }

    /**
     * Pre-order flattening that includes the node itself.
     */
    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    /** Compose roots of every window, the places sheet's included. */
    private fun nodes(): List<SemanticsNode> {
        // Reflection reads WindowManagerGlobal's list of attached root views, so Compose roots of
        // popups and sheets are found as well as the activity's.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>().mapNotNull { find(it, ViewRootForTest::class.java) }
            .flatMap { it.semanticsOwner.rootSemanticsNode.flatten() }
    }

    private fun texts() = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun click(label: String) = click { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }

    private fun click(match: (SemanticsNode) -> Boolean) {
        // last prefers later windows and later nodes, such as the sheet over the map. The search
        // then climbs to the nearest ancestor with OnClick, and !! fails if none has one.
        var node: SemanticsNode? = nodes().last(match)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun locatedEntriesBecomePinsAndCityPillsAndACityTapFliesThere() {
        show(entries)
        val map = map()
        val style = map.style!!
        // Every located entry is a pin; the entry without a place is left out.
        assertEquals(setOf("a1", "a2", "b1"), style.ids("entries-source", "entry_id").toSet())
        // Framing both cities is a low zoom: city pills, with their meal counts, show instead of pins.
        assertTrue(map.cameraPosition.zoom < 9.0)
        // One pill per city, whose icon id ends with its label.
        val pills = style.ids("city-pills-source", "icon_id")
        assertEquals(2, pills.size)
        assertTrue(pills.toString(), pills.any { it.endsWith("北京 · 2 餐") } && pills.any { it.endsWith("上海 · 1 餐") })
        // The total counts only located meals: 2 in Beijing plus 1 in Shanghai is 3.
        assertTrue("3 餐" in texts())

        // A tap on Shanghai's pill zooms in there, into pin mode.
        val zoom = map.cameraPosition.zoom
        val shanghai = LatLng(31.22, 121.48)
        tap(map, shanghai)
        // A pill tap must zoom in by exactly 2 levels; the target may sit within 0.05 degrees of
        // the pill.
        assertEquals(zoom + 2.0, map.cameraPosition.zoom, 1e-6)
        val target = map.cameraPosition.target!!
        assertEquals(shanghai.latitude, target.latitude, 0.05)
        assertEquals(shanghai.longitude, target.longitude, 0.05)

        // The places sheet lists the located meals; a row's place button selects it and flies there.
        click("吃过的地方")
        assertTrue(texts().toString(), texts().containsAll(listOf("炸酱面", "烤鸭", "生煎")) && "没有位置" !in texts())
        // Clicks the last row's place button, which is the Shanghai row.
        click { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("位置") }
        // Rows run newest first, so the last is Shanghai's.
        assertEquals(listOf("b1"), style.ids("selected-entry-source", "entry_id"))
        // Selecting a row centres the map on the entry's exact latitude.
        assertEquals(31.22, map.cameraPosition.target!!.latitude, 1e-6)
    }

    @Test
    fun aPinTapSelectsItsEntryWhoseCardOpensTheDetailPage() {
        show(entries)
        val map = map()
        val roast = LatLng(39.95, 116.35)
        // Zoom 14 is above the pill threshold of 9, so pins show and the tap hits a2's pin.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(roast, 14.0))
        idle()
        tap(map, roast)
        assertEquals(listOf("a2"), map.style!!.ids("selected-entry-source", "entry_id"))
        assertTrue(texts().toString(), "烤鸭" in texts())

        click("烤鸭")
        assertEquals(listOf("a2"), opened)

        // A tap on empty map clears the selection.
        tap(map, LatLng(39.93, 116.45))
        assertTrue(map.style!!.ids("selected-entry-source", "entry_id").isEmpty())

        // The round button without a label zooms back out to show every pin: both cities, as pills.
        click { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && node.flatten().none {
                it.config.getOrNull(SemanticsProperties.Text) != null ||
                    it.config.getOrNull(SemanticsProperties.ContentDescription) != null
            }
        }
        assertTrue(map.cameraPosition.zoom < 9.0)
        // Both cities project inside the map view's bounds after zooming out.
        val shown = listOf(LatLng(39.91, 116.40), LatLng(31.22, 121.48)).map(map.projection::toScreenLocation)
        assertTrue(shown.toString(), shown.all { it.x in 0f..mapView().width.toFloat() && it.y in 0f..mapView().height.toFloat() })
    }

    @Test
    fun withoutALocatedEntryTheMapSaysSo() {
        // Only x1 remains, so no MapView is created and the empty message shows instead.
        show(entries.filter { it.entry.latitude == null })
        assertTrue(texts().toString(), "地图上还没有足迹" in texts())
        assertEquals(null, find(activity.window.decorView, MapView::class.java))
    }
}
