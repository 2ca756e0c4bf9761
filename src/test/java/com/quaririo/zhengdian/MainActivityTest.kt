/*
 * Runs the whole app under Robolectric. StartApp.launch starts it as the launcher does,
 * ComposeWindows reads the texts on screen and taps them, and the tests check those texts. Data is
 * written through the app's entryRepository before launch, so the first screen already shows it.
 * Each test loads native graphics first and releases the frame clock after, and await polls the
 * screen until a condition holds or 20 seconds pass.
 */
package com.quaririo.zhengdian

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.ui.ComposeWindows
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app from its launcher entry: the journal and its bar, each tab and route, and an entry added from a picked image. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Cast to ZhengdianApplication to reach the entryRepository that the running app uses too.
     */
    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication

    @Before
    fun loadNativeGraphics() = ComposeWindows.loadNativeGraphics()

    @After
    fun releaseFrameClock() = ComposeWindows.release()

    /**
     * Writes a 32×24 red bitmap as a quality-90 JPEG into the cache directory. The file serves
     * both as stored photo bytes and as the image returned by the picker.
     */
    private fun jpeg(name: String): File = File(app.cacheDir, name).also { file ->
        val bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Idles in frame-sized steps, drawing as a device does, until [probe] holds. */
    private fun await(probe: () -> Boolean) {
        // Each pass sleeps 20ms of real time so worker threads can progress, then advances the
        // looper 50ms and draws the windows. On timeout, the failure message lists the texts on
        // screen.
        val deadline = System.currentTimeMillis() + 20_000
        while (!probe()) {
            assertTrue("timed out; on screen: ${ComposeWindows.texts()}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            StartApp.draw()
        }
    }

    @Test
    fun startsOnTheJournalWithItsBarAndOpensEachTabAndRoute() {
        val day = LocalDate.of(2025, 5, 4)
        // 12:30 local time on that day, in milliseconds. Using the system zone keeps the detail
        // page's date as 2025年5月4日.
        val at = day.atTime(12, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // saveImageBytes returns the stored file name, which the PhotoEntity below refers to.
        val photo = app.entryRepository.let { runBlocking { it.saveImageBytes(jpeg("p.jpg").readBytes(), "jpg") } }
        runBlocking {
            app.entryRepository.saveEntry(
                EntryEntity(id = "e1", datetime = at, createdAt = at, updatedAt = at, title = "生煎", store = "小杨生煎", pickupCode = "A123"),
                listOf(PhotoEntity(id = "p1", entryId = "e1", fileName = photo)),
            )
        }
        var controller = StartApp.launch()
        val journal = ComposeWindows.texts()
        assertTrue(journal.toString(), journal.containsAll(listOf("生煎", "食记", "地图", "我的")))
        ComposeWindows.click("地图")
        StartApp.settle()
        val map = ComposeWindows.texts()
        // The map tab shows its own bar label but not the entry's title.
        assertTrue(map.toString(), "地图" in map && "生煎" !in map)
        ComposeWindows.click("我的")
        StartApp.settle()
        assertTrue(ComposeWindows.texts() != map && "我的" in ComposeWindows.texts())

        // Each route, opened on a fresh start, shows a text of its own.
        val routes = mapOf(
            "calendar" to "月历", "settings" to "导出全部记录", "device_sync" to "生成配对二维码", "cup_wall" to "杯墙",
            "cup_wall/A123" to "取码 A123", "day/${day.toEpochDay()}" to "· 小杨生煎", "detail/e1" to "2025年5月4日",
            "edit/e1" to "编辑", "add" to "吃了什么？",
        )
        // Each route gets a fresh activity after the last one is destroyed. Its marker only has to
        // appear inside any text, so "· 小杨生煎" matches the day list line that contains the store
        // name.
        routes.forEach { (route, marker) ->
            controller.pause().stop().destroy()
            controller = StartApp.launch(route)
            assertTrue("$route: ${ComposeWindows.texts()}", ComposeWindows.texts().any { marker in it })
        }
    }

    @Test
    fun meTabOpensTheCupWallAndTheAddSheet() {
        val at = System.currentTimeMillis()
        runBlocking {
            app.entryRepository.saveEntry(
                EntryEntity(id = "c1", datetime = at, createdAt = at, updatedAt = at, title = "拿铁", store = "瑞幸", city = "北京", pickupCode = "A128"),
                emptyList(),
            )
        }
        val controller = StartApp.launch()
        ComposeWindows.click("我的")
        StartApp.settle()
        // Tapping the supermarket title opens the cup wall, where the pickup code A128 should show
        // up.
        ComposeWindows.click(app.getString(R.string.shike_supermarket_title))
        await { ComposeWindows.texts().any { "A128" in it } }
        (controller.get() as MainActivity).onBackPressedDispatcher.onBackPressed()
        StartApp.settle()
        // The ticket's add action (its text, not the bar's add button) opens the photo source sheet.
        ComposeWindows.click(app.getString(R.string.action_add_entry))
        val sheet = ComposeWindows.texts()
        assertTrue(sheet.toString(), app.getString(R.string.action_take_photo) in sheet && app.getString(R.string.action_pick_library) in sheet)
    }

    @Test
    fun anEntryAddedFromAPickedImageShowsAtTheTopOfTheJournal() {
        // Entry ids from before launch, so the newly saved entry can be told apart from them.
        val before = runBlocking { app.entryRepository.getAllActiveEntries() }.map { it.entry.id }
        val controller = StartApp.launch()
        ComposeWindows.click(app.getString(R.string.action_add_entry))
        ComposeWindows.click(app.getString(R.string.action_pick_library))
        val activity = controller.get()
        // Choosing the library starts an activity for a result. The test answers it with RESULT_OK
        // and the JPEG's file URI, as a picker would.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg("picked.jpg"))))
        await { app.getString(R.string.action_save) in ComposeWindows.texts() }
        ComposeWindows.click(app.getString(R.string.action_save))
        // The toast's title is formatted with the new total, which is the earlier count plus one.
        await { app.getString(R.string.harvest_toast_default_title_fmt, before.size + 1) in ComposeWindows.texts() }
        // The toast sits over the journal, which shows the new entry under the default title.
        runBlocking { app.entryRepository.getAllActiveEntries() }.single { it.entry.id !in before }
        await { app.getString(R.string.default_meal_title) in ComposeWindows.texts() }
    }
}
