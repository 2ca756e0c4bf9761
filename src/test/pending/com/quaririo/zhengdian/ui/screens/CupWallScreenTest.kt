package com.quaririo.zhengdian.ui.screens

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.db.ZhengdianDatabase
import com.quaririo.zhengdian.data.repository.EntryRepository
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** The cup wall and a pickup code's page, fed with drinks of three brands saved through the repository. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w420dp-h2400dp")
class CupWallScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.systemDefault()
    private val lastMonth = YearMonth.from(LocalDate.now(zone)).minusMonths(1)
    private lateinit var repository: EntryRepository
    private lateinit var entries: List<EntryWithPhotos>
    private val opened = mutableListOf<String>()
    private val codes = mutableListOf<String>()

    @Before
    fun setUp() = runBlocking {
        app.getSharedPreferences("zhengdian_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        val database = ZhengdianDatabase.getInstance(app)
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
        repository = EntryRepository(database.entryDao(), PhotoFileStore(File(app.filesDir, "photos")))
        val today = LocalDate.now(zone)
        save("latte", "生椰拿铁", today.atTime(9, 0), "012", "luckin", "瑞幸 国贸店")
        save("grape", "多肉葡萄", today.atTime(8, 0), "A58", "heytea", "喜茶 三里屯店")
        save("jasmine", "伯牙绝弦", lastMonth.atDay(10).atTime(15, 0), "012", "chagee", "霸王茶姬 望京店")
        entries = repository.observeActiveEntries().first()
    }

    private suspend fun save(id: String, title: String, time: java.time.LocalDateTime, code: String, brand: String, store: String) {
        val millis = time.atZone(zone).toInstant().toEpochMilli()
        repository.saveEntry(
            EntryEntity(
                id = id, datetime = millis, createdAt = millis, updatedAt = millis, title = title,
                store = store, pickupCode = code, pickupBrand = brand,
            ),
            emptyList(),
        )
    }

    private fun wall(onVisualStyleChange: ((CupStickerVisualStyle) -> Unit)? = null) = host {
        CupWallScreen(
            entries = entries,
            onBack = {},
            onEntryClick = { opened += it },
            onCodeClick = { codes += it },
            resolvePhoto = repository::resolvePhotoFile,
            onVisualStyleChange = onVisualStyleChange,
        )
    }

    @Test
    fun wallShowsEveryDrinkAndTheMonthFilterLeavesOne() {
        wall()
        val texts = texts()
        listOf("生椰拿铁", "多肉葡萄", "伯牙绝弦", "#012", "#A58", "瑞幸咖啡", "喜茶", "霸王茶姬").forEach {
            assertTrue("$it in $texts", it in texts)
        }
        // Two entries share wall number 12: one number is lit, three drinks count.
        assertTrue(texts.toString(), "已点亮 1 个号码" in texts && "累计 3 张贴纸" in texts)

        topBarButton(3) // the filter button opens the month menu
        click(formatCupYearMonth(lastMonth))
        val filtered = texts()
        assertTrue(filtered.toString(), "伯牙绝弦" in filtered)
        assertFalse(filtered.toString(), "生椰拿铁" in filtered || "多肉葡萄" in filtered)

        click(formatCupYearMonth(lastMonth)) // the capsule clears the month
        assertTrue(texts().containsAll(listOf("生椰拿铁", "多肉葡萄", "伯牙绝弦")))

        click("多肉葡萄")
        assertEquals(listOf("grape"), opened)
    }

    @Test
    fun slotGridOpensACodeWithSeveralEntriesAndAnEntryWithOne() {
        wall()
        topBarButton(2) // mode toggle
        assertTrue(texts().toString(), "编号墙" in texts() && "011" in texts())

        // Collected only: slot 012 and the codes without a wall number are left.
        topBarButton(3)
        click("已点亮")
        val collected = texts()
        assertTrue(collected.toString(), "2 杯" in collected && "其他取餐码" in collected && "A58" in collected)
        assertFalse(collected.toString(), "011" in collected)
        // Slot 012 holds two drinks: its page opens. A58 holds one: the entry opens.
        click("012")
        click("A58")
        assertEquals(listOf("012"), codes)
        assertEquals(listOf("grape"), opened)

        topBarButton(3)
        click("未点亮")
        val unlit = texts()
        // Slot 012 ("2 杯") is gone; the summary still names its latest code.
        assertFalse(unlit.toString(), "2 杯" in unlit || "其他取餐码" in unlit)
        assertTrue(unlit.toString(), "011" in unlit)
    }

    @Test
    fun visualStyleIsSavedAsAPreferenceUnlessTheCallerOwnsIt() {
        wall()
        click("素白纸")
        val prefs = app.getSharedPreferences("zhengdian_prefs", Context.MODE_PRIVATE)
        assertEquals("monoPaper", prefs.getString("cupWallVisualStyle", null))

        prefs.edit().clear().commit()
        val picked = mutableListOf<CupStickerVisualStyle>()
        wall(onVisualStyleChange = { picked += it })
        click("粉彩纸")
        assertEquals(listOf(CupStickerVisualStyle.PASTEL_PAPER), picked)
        assertNull(prefs.getString("cupWallVisualStyle", null))
    }

    @Test
    fun codePageListsEveryEntryWithThatCode() {
        host {
            CupCodeEntriesScreen(
                code = "12",
                entries = entries,
                resolvePhoto = repository::resolvePhotoFile,
                onBack = {},
                onEntryClick = { opened += it },
            )
        }
        val texts = texts()
        // "12" and "012" are the same wall number; A58 is another code.
        assertTrue(texts.toString(), "取码 12" in texts && "生椰拿铁" in texts && "伯牙绝弦" in texts)
        assertFalse(texts.toString(), "多肉葡萄" in texts)
        click("伯牙绝弦")
        assertEquals(listOf("jasmine"), opened)

        // A code without a wall number matches its trimmed text only; a blank code matches nothing.
        assertEquals(listOf("grape"), entriesForCupCode(entries, " A58 ").map { it.entry.id })
        assertEquals(listOf("latte", "jasmine"), entriesForCupCode(entries, "012").map { it.entry.id })
        assertTrue(entriesForCupCode(entries, "").isEmpty())
    }

    @Test
    fun stickerAspectFollowsExifRotationAndIsClamped() {
        assertEquals(0.75f, computeCupStickerCardAspect(4000, 3000, ExifInterface.ORIENTATION_ROTATE_90), 0.001f)
        assertEquals(1.6f, computeCupStickerCardAspect(4000, 1000), 0.001f)
        assertEquals(0.48f, computeCupStickerCardAspect(1000, 3000), 0.001f)
        assertEquals(16f / 19f, resolveStickerCardAspect(File(app.filesDir, "missing.jpg")), 0.001f)
    }

    // ---- hosting and reading Compose under Robolectric ----

    private fun host(content: @Composable () -> Unit) {
        // Frames come every 16 ms of the looper's clock, so idling ends while an animation runs.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ZhengdianTheme { content() } }
        idle()
    }

    private fun idle() = repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }

    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>)
            .filterIsInstance<View>()
    }

    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    private fun nodes() = windowViews().flatMap(::roots).flatMap { it.semanticsOwner.rootSemanticsNode.flatten() }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts(): List<String> = nodes().flatMap { it.texts() }

    private fun SemanticsNode.onClick() = config.getOrNull(SemanticsActions.OnClick)

    private fun click(label: String) {
        var node: SemanticsNode? = nodes().last { label in it.texts() }
        while (node != null && node.onClick() == null) node = node.parent
        node!!.onClick()!!.action!!.invoke()
        idle()
    }

    /** The top bar's buttons from the start: back, add, poster, mode, filter. */
    private fun topBarButton(index: Int) {
        val top = nodes().filter { it.onClick() != null && it.boundsInRoot.bottom < 60f }
            .distinctBy { it.id }
            .sortedBy { it.boundsInRoot.left }
        top[index + 1].onClick()!!.action!!.invoke()
        idle()
    }
}
