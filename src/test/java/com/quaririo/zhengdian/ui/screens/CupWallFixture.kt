/*
 * Shared setup for the cup wall's screen tests, which extend it. Before each test it clears the
 * app's preferences and database, saves three drinks through an EntryRepository, and reads the
 * active entries back into entries. host shows a composable in a Robolectric ComponentActivity
 * while the choreographer is paused. texts, click and topBarButton then work on the semantics
 * trees of every attached window, found through WindowManagerGlobal by reflection, so dialogs
 * count as well. After each test the composition is disposed, the Compose windows are released,
 * and the main looper runs on for 100 ms.
 */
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
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.db.ZhengdianDatabase
import com.quaririo.zhengdian.data.repository.EntryRepository
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Drinks of three brands saved through the repository, and a Compose host under Robolectric, for the cup wall's tests. */
abstract class CupWallFixture {
    protected val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Dates follow the host's clock and zone: two drinks are dated today and one the month before.
     */
    protected val zone = ZoneId.systemDefault()
    protected val lastMonth = YearMonth.from(LocalDate.now(zone)).minusMonths(1)
    protected lateinit var repository: EntryRepository
    protected lateinit var entries: List<EntryWithPhotos>
    /**
     * Subclasses collect the ids passed to onEntryClick here.
     */
    protected val opened = mutableListOf<String>()
    protected val codes = mutableListOf<String>()

    private var hosted: ComponentActivity? = null

    /** Disposes the hosted composition before the frame clock is released, so no frame stays scheduled for the next test. */
    @After
    fun releaseFrameClock() {
        // Swapping in a plain View disposes the composition held by the hosted activity.
        hosted?.setContentView(View(app))
        ComposeWindows.release()
        // Lets main-looper work posted during disposal and release run before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Before
    fun setUp() = runBlocking {
        // commit() writes synchronously, so the preferences are empty before anything reads them.
        app.getSharedPreferences("zhengdian_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        val database = ZhengdianDatabase.getInstance(app)
        // Room refuses clearAllTables on the main thread, so it runs on the IO dispatcher.
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
        repository = EntryRepository(database.entryDao(), PhotoFileStore(File(app.filesDir, "photos")))
        val today = LocalDate.now(zone)
        // latte at 09:00 and grape at 08:00 today, both with no photos. jasmine shares latte's
        // code 012 but is dated the 10th of last month.
        save("latte", "生椰拿铁", today.atTime(9, 0), "012", "luckin", "瑞幸 国贸店")
        save("grape", "多肉葡萄", today.atTime(8, 0), "A58", "heytea", "喜茶 三里屯店")
        save("jasmine", "伯牙绝弦", lastMonth.atDay(10).atTime(15, 0), "012", "chagee", "霸王茶姬 望京店")
        // The first emission of the active-entries flow, taken after all three saves.
        entries = repository.observeActiveEntries().first()
    }

    private suspend fun save(id: String, title: String, time: java.time.LocalDateTime, code: String, brand: String, store: String) {
        // The local time is read in the fixture's zone, and the same millisecond value is used for
        // datetime, createdAt and updatedAt.
        val millis = time.atZone(zone).toInstant().toEpochMilli()
        repository.saveEntry(
            EntryEntity(
                id = id, datetime = millis, createdAt = millis, updatedAt = millis, title = title,
                store = store, pickupCode = code, pickupBrand = brand,
            ),
            emptyList(),
        )
    }

    // ---- hosting and reading Compose under Robolectric ----

    protected fun host(content: @Composable () -> Unit) {
        // Frames come every 16 ms of the looper's clock, so idling ends while an animation runs.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // setup() creates, starts and resumes the activity before content is set.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        hosted = activity
        activity.setContent { ZhengdianTheme { content() } }
        idle()
    }

    /**
     * Advances the main looper by 500 ms twice, which with 16 ms frames runs about 60 frames.
     */
    protected fun idle() = repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }

    /**
     * Reads WindowManagerGlobal's private list of root views, one per attached window, including
     * dialogs.
     */
    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>)
            .filterIsInstance<View>()
    }

    /**
     * Depth-first search for Compose roots below each window's root view.
     */
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order list of a semantics node and all its descendants.
     */
    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    private fun nodes() = windowViews().flatMap(::roots).flatMap { it.semanticsOwner.rootSemanticsNode.flatten() }

    /**
     * A node's visible texts followed by its content descriptions, either of which click can
     * match.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    protected fun texts(): List<String> = nodes().flatMap { it.texts() }

    private fun SemanticsNode.onClick() = config.getOrNull(SemanticsActions.OnClick)

    protected fun click(label: String) {
        // last picks the final match in window order and then tree order, and it throws if no node
        // carries the label. The walk climbs to the nearest ancestor with a click action, and the
        // !! operators fail if there is none.
        var node: SemanticsNode? = nodes().last { label in it.texts() }
        while (node != null && node.onClick() == null) node = node.parent
        node!!.onClick()!!.action!!.invoke()
        idle()
    }

    /** The top bar's buttons from the start: back, add, poster, mode, filter. */
    protected fun topBarButton(index: Int) {
        // Clickable nodes whose bottom edge lies within 60 px of the root's top, deduplicated by
        // node id, ordered left to right.
        val top = nodes().filter { it.onClick() != null && it.boundsInRoot.bottom < 60f }
            .distinctBy { it.id }
            .sortedBy { it.boundsInRoot.left }
        // index + 1 skips the leftmost button, so index 0 is the one after it.
        top[index + 1].onClick()!!.action!!.invoke()
        idle()
    }
}
