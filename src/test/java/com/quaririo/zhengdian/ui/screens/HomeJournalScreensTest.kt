/*
 * Renders the journal's feed, calendar, day, list and monthly recap composables in a Robolectric
 * activity over a freshly cleared database, then reads each screen's semantics tree as a flat list
 * of strings and drives it by invoking semantics actions. setUp saves four entries through the
 * repository and reads them back once into entries, which every screen receives unchanged. Screen
 * callbacks append their argument to clicks, so a test can compare everything handed out, in
 * order, against one expected list. show sets the content inside the theme, idles the main looper
 * and walks the decor view to the Compose root that the text and click helpers read.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.db.ZhengdianDatabase
import com.quaririo.zhengdian.data.prefs.HomeJournalMode
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.data.repository.EntryRepository
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.components.FullscreenModalController
import com.quaririo.zhengdian.ui.components.FullscreenModalHost
import com.quaririo.zhengdian.ui.components.LocalFullscreenModalController
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Collections
import java.util.Locale

/** The journal's screens composed with entries saved through the repository: three days in two months. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "+w420dp-h1600dp")
class HomeJournalScreensTest {
    /**
     * Runs after every test, including the ones that only compose through show; the swipe test
     * also reads its confirm dialog through ComposeWindows.
     */
    @After
    fun releaseFrameClock() = ComposeWindows.release()

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Entries are turned into epoch millis in this zone, so the 8:00 and 12:30 meals land on today
     * when read back in the same zone.
     */
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    /**
     * Days 10 and 20 exist in every month, so the two older meals always fall inside lastMonth; in
     * March, for example, they land on February 10 and 20.
     */
    private val lastMonth = YearMonth.from(today).minusMonths(1)
    private lateinit var repository: EntryRepository
    private lateinit var entries: List<EntryWithPhotos>
    /**
     * Typed Any because callbacks hand out entry ids, LocalDates and YearMonths, and the tests
     * compare them all in a single list.
     */
    private val clicks = mutableListOf<Any>()

    @Before
    fun setUp() = runBlocking {
        val database = ZhengdianDatabase.getInstance(app)
        // Room refuses to clear tables on the main thread, so this runs on Dispatchers.IO; the
        // database is a shared instance, so rows from earlier tests are wiped here.
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
        repository = EntryRepository(database.entryDao(), PhotoFileStore(File(app.filesDir, "photos")))
        save("breakfast", "豆浆油条", today.atTime(8, 0), store = "早点铺")
        save("lunch", "牛肉面", today.atTime(12, 30), city = "兰州")
        save("dinner", "火锅", lastMonth.atDay(20).atTime(19, 0), store = "老码头")
        // Untitled: the stream and recap tests expect the text 这一餐 where this entry sits, after
        // 火锅.
        save("tea", "", lastMonth.atDay(10).atTime(15, 0))
        // Read back through the repository, so the screens get the same EntryWithPhotos rows, with
        // empty photo lists, that the app would observe.
        entries = repository.observeActiveEntries().first()
    }

    private suspend fun save(id: String, title: String, time: java.time.LocalDateTime, store: String? = null, city: String? = null) {
        val millis = time.atZone(zone).toInstant().toEpochMilli()
        repository.saveEntry(
            EntryEntity(id = id, datetime = millis, createdAt = millis, updatedAt = millis, title = title, store = store, city = city),
            emptyList(),
        )
    }

    /**
     * Falls back to a plain File of the name when the repository resolves nothing, so the callback
     * never returns null.
     */
    private val resolvePhoto: (String) -> File = { name -> repository.resolvePhotoFile(name) ?: File(name) }

    /**
     * Advances the paused main looper by virtual time, 500 ms by default, which runs queued
     * frames, recompositions and animations.
     */
    private fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun show(content: @Composable () -> Unit): ViewRootForTest {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ZhengdianTheme(content = content) }
        idle()
        // Fails fast if no view in the hierarchy implements ViewRootForTest.
        return composeRoot(activity.window.decorView) ?: error("no Compose root")
    }

    /**
     * Depth-first search that returns the first ViewRootForTest it meets, checking a view before
     * its children.
     */
    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Pre-order, so a parent comes before its children and siblings keep their order; the ordering
     * assertions rely on indices into this list.
     */
    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    /**
     * A node's visible texts come first, then its content descriptions; only the node's own config
     * is read.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun ViewRootForTest.texts(): List<String> = semanticsOwner.rootSemanticsNode.flatten().flatMap { it.texts() }

    private fun ViewRootForTest.click(label: String) {
        // The first node in pre-order that carries the label itself and has a click action; a
        // label that is plain text with no clickable node fails here.
        val node = semanticsOwner.rootSemanticsNode.flatten()
            .first { label in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        // Invokes the semantics action directly instead of sending touches, then idles so the
        // resulting recomposition is visible to the next read.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Every callback except onClearHighlight records into clicks; display is null and the week
     * starts on Monday.
     */
    private fun feed(mode: HomeJournalMode, highlightId: String? = null, onClearHighlight: () -> Unit = {}) = show {
        FeedScreen(
            entries = entries,
            display = null,
            mode = mode,
            preference = WeekStartPreference.MONDAY,
            highlightId = highlightId,
            resolvePhoto = resolvePhoto,
            onSelectMode = { clicks += it },
            onOpenMonthRecap = { clicks += it },
            onSelectDate = { clicks += it },
            onEntryClick = { clicks += it },
            onClearHighlight = onClearHighlight,
        )
    }

    @Test
    fun streamListsDaysNewestFirstAndMealsByTimeAndHandsOnClicks() {
        val root = feed(HomeJournalMode.STREAM)
        val texts = root.texts()
        // indexOf gives -1 for a missing text, hence the non-negative check; sorted indices mean
        // today's meals by time, then last month newest day first.
        val order = listOf("豆浆油条", "牛肉面", "火锅", "这一餐").map(texts::indexOf)
        assertTrue(texts.toString(), order.all { it >= 0 } && order == order.sorted())
        // The current month has no chapter header; last month's counts its two meals.
        assertEquals(texts.toString(), 1, texts.count { it == "2 餐" })
        assertTrue(texts.any { it.endsWith("早点铺") } && texts.any { it.endsWith("兰州") })
        // The week strip starts on the chosen first day of the week.
        val monday = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val strip = (0L..6L).map { HomeJournalStreamLogic.formatShortWeekdayLabel(monday.plusDays(it)) }
        // indexOfSubList needs the seven labels consecutively and in order, so a strip starting on
        // another day fails.
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, strip) >= 0)

        root.click("牛肉面")
        // The single 2 餐 found above is last month's header, and clicking it hands lastMonth to
        // onOpenMonthRecap after lunch's id.
        root.click("2 餐")
        assertEquals(listOf<Any>("lunch", lastMonth), clicks)
    }

    @Test
    fun highlightAfterSaveIsClearedOnceShown() {
        var cleared = 0
        // The first idle inside show (500 ms) must not yet clear the highlight.
        feed(HomeJournalMode.STREAM, highlightId = "dinner") { cleared++ }
        assertEquals(0, cleared)
        // Advances both wall-clock time and looper time, about 2 s of each, then expects exactly
        // one call, so later frames must not clear again.
        repeat(20) { Thread.sleep(100); idle(100) }
        assertEquals(1, cleared)
    }

    @Test
    fun searchFiltersByTitleStoreAndCity() {
        val root = feed(HomeJournalMode.STREAM)
        root.click("搜索")
        // The first node that accepts SetText is the search field that the search button opened.
        val field = root.semanticsOwner.rootSemanticsNode.flatten().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        fun search(query: String): List<String> {
            // SetText replaces the whole query each time, so the searches below don't accumulate.
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(query))
            idle()
            return root.texts()
        }
        // 老码头 is only dinner's store, so only 火锅 remains.
        search("老码头").let { assertTrue(it.toString(), "火锅" in it && "牛肉面" !in it && "豆浆油条" !in it) }
        search("兰州").let { assertTrue(it.toString(), "牛肉面" in it && "火锅" !in it) }
        // The surrounding spaces still match 豆浆油条, so padding around the query doesn't break the
        // match.
        search(" 油条 ").let { assertTrue(it.toString(), "豆浆油条" in it && "牛肉面" !in it) }
        // A query that matches nothing shows the empty-state text and no rows.
        search("寿司").let { assertTrue(it.toString(), "没有找到相关记录" in it && "火锅" !in it) }
    }

    @Test
    fun wallShowsEveryEntryWithTotalsAndOpensOne() {
        val root = feed(HomeJournalMode.WALL)
        val texts = root.texts()
        // Four meals counting the untitled one, two stores (早点铺 and 老码头), and zero cities with
        // display null even though lunch has a city.
        assertTrue(texts.toString(), "4 餐 · 2 家店 · 0 座城市" in texts)
        assertTrue(texts.toString(), listOf("豆浆油条", "牛肉面", "火锅").all { it in texts })
        root.click("火锅")
        assertEquals(listOf<Any>("dinner"), clicks)
    }

    /**
     * Each call composes in a fresh activity, so the second calendar in a test doesn't reuse the
     * first.
     */
    private fun calendar(weekStart: WeekStartPreference) = show {
        CalendarScreen(
            entries = entries,
            weekStart = weekStart,
            resolvePhoto = resolvePhoto,
            onDateClick = { clicks += it },
            onMonthClick = { clicks += it },
            onEntryClick = { clicks += it },
        )
    }

    @Test
    fun calendarShowsTheMonthInTheWeekStartOrderAndOpensADay() {
        val locale = Locale.getDefault()
        // NARROW names in the default locale, the same formatting the header row is expected to
        // use.
        fun labels(first: DayOfWeek) = (0L..6L).map { first.plus(it).getDisplayName(TextStyle.NARROW, locale) }
        val root = calendar(WeekStartPreference.SUNDAY)
        val texts = root.texts()
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, labels(DayOfWeek.SUNDAY)) >= 0)
        // Rules out a Monday-first header alongside the Sunday-first one.
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, labels(DayOfWeek.MONDAY)) < 0)
        // Today's two meals: the month badge counts them and the today row shows their stickers.
        assertTrue(texts.toString(), "2 餐" in texts && "豆浆油条" in texts && "牛肉面" in texts)

        // The first clickable node whose text is today's day number; it hands today to
        // onDateClick.
        root.click(today.dayOfMonth.toString())
        root.click("2 餐")
        root.click("豆浆油条")
        // Date click, then month badge, then sticker: onDateClick, onMonthClick and onEntryClick,
        // in that order.
        assertEquals(listOf<Any>(today, YearMonth.from(today), "breakfast"), clicks)

        val monday = calendar(WeekStartPreference.MONDAY).texts()
        assertTrue(monday.toString(), Collections.indexOfSubList(monday, labels(DayOfWeek.MONDAY)) >= 0)
    }

    @Test
    fun dayPageListsThatDaysEntriesNewestFirstAndOpensOne() {
        val root = show {
            DayScreen(
                epochDay = today.toEpochDay(),
                entries = entries,
                resolvePhoto = resolvePhoto,
                onBack = { clicks += "back" },
                onEntryClick = { clicks += it },
            )
        }
        val texts = root.texts()
        // Lunch's index must be non-negative and below breakfast's, proving both are shown and the
        // later meal comes first.
        assertTrue(texts.toString(), texts.indexOf("牛肉面") in 0 until texts.indexOf("豆浆油条"))
        // Dinner is on another day, so it must not appear.
        assertFalse(texts.toString(), "火锅" in texts)
        root.click("豆浆油条")
        assertEquals(listOf<Any>("breakfast"), clicks)

        val empty = show {
            // Tomorrow has no entries, so the empty-state text is expected.
            DayScreen(today.plusDays(1).toEpochDay(), entries, resolvePhoto, onBack = {}, onEntryClick = {})
        }
        assertTrue("这天还没有记录" in empty.texts())
    }

    @Test
    fun anEntrySwipedAwayIsDeletedOnceConfirmed() {
        val root = show {
            ListScreen(
                entries = entries,
                resolvePhoto = resolvePhoto,
                onEntryClick = { clicks += it },
                onDeleteEntry = { id -> runBlocking { repository.deleteEntry(id) } },
            )
        }
        // Bounds of the first node carrying 牛肉面, in root coordinates, which is what the view's
        // touch dispatch expects.
        val row = root.semanticsOwner.rootSemanticsNode.flatten().first { "牛肉面" in it.texts() }.boundsInRoot
        // A quick drag from the row's end towards its start.
        val start = SystemClock.uptimeMillis()
        // Eleven x positions from 4 px inside the right edge to 4 px inside the left; for a row
        // from 0 to 400 that is 396, 356.8 and so on down to 4.
        val xs = (0..10).map { row.right - 4f - it * (row.width - 8f) / 10 }
        xs.forEachIndexed { i, x ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            root.view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10L, action, x, row.center.y, 0))
        }
        // A longer idle lets the swipe settle and the confirm dialog appear.
        idle(1000)
        // Reads the current ids from the repository each time it is called.
        fun saved() = runBlocking { repository.observeActiveEntries().first() }.map { it.entry.id }.toSet()
        // The swipe only asks; the entry goes once the dialog is confirmed.
        assertEquals(setOf("breakfast", "lunch", "dinner", "tea"), saved())
        // The question is looked up through ComposeWindows rather than in root's tree.
        assertTrue(ComposeWindows.texts().toString(), "删除这条记录？" in ComposeWindows.texts())
        ComposeWindows.click("删除")
        // Confirming runs onDeleteEntry, which deletes lunch through the repository before the
        // click returns.
        assertEquals(setOf("breakfast", "dinner", "tea"), saved())
        // Neither the swipe nor the delete counts as an entry click.
        assertTrue(clicks.isEmpty())
    }

    @Test
    fun monthlyRecapShowsTheMonthsEntriesAsPolaroidsAndOpensOne() {
        val root = show {
            // Hosted as the app hosts it: in the full-screen modal layer.
            val modals = remember { FullscreenModalController() }
            // The sheet and FullscreenModalHost share one controller through the composition
            // local, with the host composed after the sheet.
            CompositionLocalProvider(LocalFullscreenModalController provides modals) {
                MonthPolaroidSheet(
                    entries = entries,
                    initialMonth = lastMonth,
                    resolvePhoto = resolvePhoto,
                    onDismiss = { clicks += "close" },
                    onEntryClick = { clicks += it },
                )
                FullscreenModalHost(modals)
            }
        }
        val texts = root.texts()
        // Opened on lastMonth: dinner and the untitled tea are shown, today's lunch is not.
        assertTrue(texts.toString(), "火锅" in texts && "这一餐" in texts && "牛肉面" !in texts)
        root.click("火锅")
        assertEquals(listOf<Any>("dinner"), clicks)
    }
}
