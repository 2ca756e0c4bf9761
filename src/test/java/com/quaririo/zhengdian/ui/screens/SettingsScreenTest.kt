/*
 * Tests the settings route under Robolectric: each test clicks labelled controls through
 * ComposeWindows, then polls the stored preferences, package manager, app locales, update state,
 * cache folder or entry repository until the effect lands. show() hosts SettingsContent in a
 * window fed by one ZhengdianViewModel and the application's repositories, and records the
 * activity so tearDown and showUnderTheAppLocales can remove its decor view. awaitIdle is the
 * shared wait: between checks it pumps ComposeWindows.idle, and it fails after 20 s, listing the
 * texts on screen. tearDown restores every setting a test can change to its system default.
 */
package com.quaririo.zhengdian.ui.screens

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.collectAsState
import androidx.core.os.LocaleListCompat
import androidx.compose.runtime.getValue
import androidx.navigation.compose.rememberNavController
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.prefs.AppLanguage
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.data.update.AppUpdateChecker
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.navigation.SettingsContent
import com.quaririo.zhengdian.ui.theme.AppearancePreference
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The settings route as the nav host joins it, with the view model of the manifest's application. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The cast fails unless the manifest's application class is used, which this class leaves in
     * place.
     */
    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication
    /**
     * Built on the same application, so the view model writes to the repositories the assertions
     * read through app.
     */
    private val viewModel = ZhengdianViewModel(app)

    /**
     * Stays null until show runs, so tearDown removes nothing when a test never showed the screen.
     */
    private var shown: Activity? = null

    private fun show(): Activity = ComposeWindows.host {
        ZhengdianTheme {
            // Collecting here lets SettingsContent recompose with each preference a click writes.
            val prefs by viewModel.preferences.collectAsState()
            // Starts as an empty list until the repository flow emits.
            val entries by app.entryRepository.observeActiveEntries().collectAsState(emptyList())
            SettingsContent(
                viewModel, entries, rememberNavController(), prefs, 0,
                viewModel.wenkaiDownloadState.collectAsState().value,
                viewModel.updateState.collectAsState().value,
                viewModel.updateDownloadState.collectAsState().value,
            )
        }
    }.also { shown = it }

    /** The preferences and the app locale outlive a test in this process: put them back. */
    @After
    fun tearDown() = runBlocking {
        // Removing the decor view at once disposes the composition before the idle pass that
        // follows.
        shown?.let { it.windowManager.removeViewImmediate(it.window.decorView) }
        ComposeWindows.idle()
        // Leaves the choreographer unpaused for the next test, whatever state this one left it in.
        ShadowChoreographer.setPaused(false)
        // An empty locale list makes the app follow the system locales again.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        app.preferencesRepository.setLanguage(AppLanguage.SYSTEM)
        app.preferencesRepository.setAppearance(AppearancePreference.SYSTEM)
        app.preferencesRepository.setWeekStart(WeekStartPreference.SYSTEM)
        app.preferencesRepository.setHapticsEnabled(true)
    }

    /**
     * Blocks for the first emission, which is the currently persisted preferences.
     */
    private fun stored() = runBlocking { app.preferencesRepository.preferences.first() }

    /** Shows the route anew under the app locales, as the system recreates the activity with them. */
    private fun showUnderTheAppLocales() {
        // The old window goes first, so only the recreated screen supplies the texts checked next.
        shown!!.let { it.windowManager.removeViewImmediate(it.window.decorView) }
        // Turns the app locale tags into a BCP-47 resource qualifier, for example "en" becomes
        // "+b+en" and "zh-Hans" becomes "+b+zh+Hans"; the leading "+" adds it to the current
        // qualifiers.
        RuntimeEnvironment.setQualifiers("+b+" + AppCompatDelegate.getApplicationLocales().toLanguageTags().replace('-', '+'))
        show()
    }

    @Test
    fun eachSettingIsKeptInThePreferences() {
        // The labels clicked here are Chinese, the screen's language before any change of app
        // locale.
        show()
        ComposeWindows.click("深色")
        // Preference writes complete asynchronously, so each click is followed by a poll of the
        // stored value.
        awaitIdle { stored().appearance == AppearancePreference.DARK }
        ComposeWindows.click("周一")
        awaitIdle { stored().weekStart == WeekStartPreference.MONDAY }
        ComposeWindows.click("周日")
        awaitIdle { stored().weekStart == WeekStartPreference.SUNDAY }
        // Reading the current value first lets the toggle check pass whatever haptics state the
        // test starts from.
        val haptics = stored().hapticsEnabled
        ComposeWindows.click("触感反馈")
        awaitIdle { stored().hapticsEnabled == !haptics }

        // The app icon switches the launcher alias.
        ComposeWindows.click("奶茶")
        val pm = app.packageManager
        // Builds the alias component name from the package name plus the alias suffix.
        val state = { alias: String -> pm.getComponentEnabledSetting(ComponentName(app, "${app.packageName}$alias")) }
        // An alias never touched reads as COMPONENT_ENABLED_STATE_DEFAULT, so these explicit
        // states show that the click set both aliases.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(".LauncherMilkTea"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(".LauncherEgg"))
    }

    @Test
    fun theLanguageChosenIsKeptAndTheRecreatedScreenShowsIt() {
        // AppCompat applies app locales through its live activities, as MainActivity is one.
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        show()
        // Opens the language picker, then picks English from it.
        ComposeWindows.click("语言")
        ComposeWindows.click("English")
        awaitIdle { stored().language == AppLanguage.EN }
        // "en" shows that the choice also reached AppCompatDelegate, not only the stored
        // preference.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        showUnderTheAppLocales()
        // The message argument prints every text on screen if the check fails.
        assertTrue(ComposeWindows.texts().toString(), "Settings" in ComposeWindows.texts())
        ComposeWindows.click("Language")
        ComposeWindows.click("简体中文")
        awaitIdle { stored().language == AppLanguage.ZH_HANS }
        // Switching back shows that the recreation works in both directions.
        showUnderTheAppLocales()
        assertTrue(ComposeWindows.texts().toString(), "设置" in ComposeWindows.texts())
    }

    @Test
    fun theUpToDateMessageStaysAfterTheCheck() {
        // The stand-in update server offers the installed version (28).
        val dir = File(System.getProperty("java.io.tmpdir"), "zhengdian-same-${System.nanoTime()}").apply { mkdirs() }
        // The directory handed to the server holds a file named zhengdian.apk.
        File(dir, "zhengdian.apk").writeText("apk")
        // Runs the server's Java source with the current JDK's launcher, passing port 0, the
        // directory and version 28.
        val server = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "stubs/updates-server/UpdatesServer.java", "0", dir.path, "28",
        ).redirectErrorStream(true).start()
        try {
            // The first output line must contain the server's base URL. Standard error is merged
            // into that stream, so if the server fails to start, an error line comes first and the
            // !! fails the test.
            val base = Regex("http://\\S+/").find(server.inputStream.bufferedReader().readLine().orEmpty())!!.value
            // The checker reads the manifest URL from this property, so it must be set before the
            // check starts.
            System.setProperty(AppUpdateChecker.MANIFEST_URL_PROPERTY, "${base}android.json")
            // Waits out any check already under way, so the state seen after the click belongs to
            // the check the click starts.
            awaitIdle { viewModel.updateState.value != AppUpdateState.Checking }
            show()
            ComposeWindows.click("检查更新")
            // The result comes in with the looper's clock held; then 2.5 s pass, within the snackbar's 4 s.
            while (viewModel.updateState.value == AppUpdateState.Checking) {
                // The sleep gives the check's background work time to finish. idle only runs tasks
                // already due on the main looper and does not move its clock.
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Ten idleFor calls of 250 ms advance the held looper clock, so any timed dismissal of
            // the message would run here.
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
            // Matches by prefix, so text that follows the message does not matter.
            assertTrue(ComposeWindows.texts().toString(), ComposeWindows.texts().any { it.startsWith("已是最新版本") })
        } finally {
            // The cleanup runs even when an assertion fails, so the property, server process and
            // temp folder do not leak into other tests.
            System.clearProperty(AppUpdateChecker.MANIFEST_URL_PROPERTY)
            server.destroy()
            dir.deleteRecursively()
        }
    }

    @Test
    fun clearingTheCacheEmptiesTheCacheFolderAndCancellingKeepsIt() {
        // A file nested in a subfolder of cacheDir, so the test can see whether folders are
        // removed as well as files.
        val file = File(app.cacheDir, "tiles/t.png").apply { parentFile!!.mkdirs(); writeText("png") }
        show()
        ComposeWindows.click("清除临时缓存")
        // Dismissing the dialog must leave the file in place.
        ComposeWindows.click("取消")
        assertTrue(file.exists())
        ComposeWindows.click("清除临时缓存")
        ComposeWindows.click("清除")
        // Waits until the tiles folder itself is gone, not only its file.
        awaitIdle { !file.parentFile!!.exists() }
    }

    @Test
    fun exportThenImportThroughTheDocumentPickersRestoresTheEntries() {
        // Room does not allow clearAllTables on the main thread, so it runs on the IO dispatcher.
        runBlocking(Dispatchers.IO) { app.database.clearAllTables() }
        runBlocking {
            app.entryRepository.saveEntry(
                EntryEntity(id = "e1", datetime = 1_700_000_000_000, createdAt = 0, updatedAt = 0, title = "生椰拿铁"),
                emptyList(),
            )
        }
        val activity = show()
        // Deleting any earlier backup means length > 0 can only come from this export.
        val file = File(app.cacheDir, "backup.zip").apply { delete() }

        ComposeWindows.click("导出全部记录")
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        awaitIdle { file.length() > 0 }

        // Emptying the tables again means entry e1 can only come back from the zip.
        runBlocking(Dispatchers.IO) { app.database.clearAllTables() }
        ComposeWindows.click("导入备份")
        val open = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The import finishes asynchronously, so the test polls until the entry exists.
        awaitIdle { runBlocking { app.entryRepository.getEntryById("e1") } != null }
        assertEquals("生椰拿铁", runBlocking { app.entryRepository.getEntryById("e1") }!!.entry.title)
    }

    /**
     * The final idle, after the condition holds, lets the UI catch up before the caller asserts
     * anything.
     */
    private fun awaitIdle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out: ${ComposeWindows.texts()}" }
            ComposeWindows.idle()
            Thread.sleep(20)
        }
        ComposeWindows.idle()
    }
}
