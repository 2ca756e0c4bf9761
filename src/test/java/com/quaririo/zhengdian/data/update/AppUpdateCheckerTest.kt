/*
 * Runs the updates server from stubs/updates-server as a separate Java process over a temporary
 * folder holding an apk and release notes. It points AppUpdateChecker at that server through a
 * system property. The tests cover the version comparison, silent and failing checks, download
 * progress, digest verification and the installer hand-off. Each test gets its own folder and
 * server process, and after the test the property is cleared, the process is stopped and the
 * folder is deleted.
 */
package com.quaririo.zhengdian.data.update

import android.app.Application
import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Update check, download and install hand-off against the stand-in server of stubs/updates-server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateCheckerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The nanoTime suffix gives each run a folder of its own.
     */
    private val serverDir: File = File(System.getProperty("java.io.tmpdir"), "zhengdian-updates-${System.nanoTime()}")
    /**
     * The bytes are derived from the index, so the download can be compared byte for byte.
     */
    private val apkBytes = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private lateinit var server: Process

    @Before
    fun startServer() {
        serverDir.mkdirs()
        File(serverDir, "zhengdian.apk").writeBytes(apkBytes)
        File(serverDir, "notes.txt").writeText("修复日历\n")
        // The folder, version code 29 and name 0.7.2 passed here are what the assertions below
        // expect to be offered.
        server = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "stubs/updates-server/UpdatesServer.java", "0", serverDir.path, "29", "0.7.2",
        ).redirectErrorStream(true).start()
        // The first line the server prints carries its base URL, and readLine blocks until that
        // line appears. Because the error stream is merged in, a startup failure ends up in the
        // error message.
        val banner = server.inputStream.bufferedReader().readLine().orEmpty()
        val base = Regex("http://\\S+/").find(banner)?.value ?: error("server did not start: $banner")
        // This must be set before any check, which reads the manifest URL from it.
        System.setProperty(AppUpdateChecker.MANIFEST_URL_PROPERTY, "${base}android.json")
    }

    @After
    fun stopServer() {
        // Cleared first so that no later test reaches a stopped server. waitFor lets the process
        // end before its folder is deleted.
        System.clearProperty(AppUpdateChecker.MANIFEST_URL_PROPERTY)
        server.destroy()
        server.waitFor()
        serverDir.deleteRecursively()
    }

    /**
     * With installed code 28 and offered code 29, the check must come back Available, otherwise
     * the cast throws.
     */
    private fun offered(): AppUpdateInfo = runBlocking {
        (AppUpdateChecker.check(28) as AppUpdateState.Available).info
    }

    @Test
    fun aNewerVersionIsOfferedAndAnEqualOneIsNot() = runBlocking {
        // The installed version (28) comes from the manifest, the offered one (29) from the server.
        val state = AppUpdateChecker.checkLatest(app, app, silentUpToDate = false)
        val info = (state as AppUpdateState.Available).info
        assertEquals("0.7.2", info.versionName)
        assertEquals(listOf("修复日历"), info.notes)
        // The transition reads installed name and code, an arrow, then the offered name and code.
        assertEquals("v0.7.1 (28) → v0.7.2 (29)", AppUpdateChecker.formatUpgradeTransition("0.7.1", 28, info))
        // An installed code equal to the offered 29 is not an update.
        assertEquals(AppUpdateState.UpToDate, AppUpdateChecker.check(29))
    }

    @Test
    fun aServerErrorFailsTheCheckAndASilentCheckStaysIdle() = runBlocking {
        // Without the apk the server answers with an error. A plain check then reports Failed,
        // while a silent check falls back to Idle.
        File(serverDir, "zhengdian.apk").delete()
        assertEquals(AppUpdateState.Failed, AppUpdateChecker.check(28))
        assertEquals(AppUpdateState.Idle, AppUpdateChecker.checkLatest(app, app, silentUpToDate = true))
    }

    @Test
    fun aVerifiedDownloadGoesToTheInstallerOnceInstallsAreAllowed() = runBlocking {
        // Every progress state is kept in the order it was reported.
        val states = mutableListOf<AppUpdateDownloadState>()
        val result = AppUpdateChecker.downloadAndVerify(app, offered()) { states += it }

        val apk = (result as AppUpdateDownloadState.ReadyToInstall).apkFile
        assertArrayEquals(apkBytes, apk.readBytes())
        // Progress starts at 0, reaches 1, and is followed by Verifying as the last state.
        assertEquals(AppUpdateDownloadState.Downloading(0f), states.first())
        assertEquals(listOf(AppUpdateDownloadState.Downloading(1f), AppUpdateDownloadState.Verifying), states.takeLast(2))

        // Until the package manager allows install requests, the outcome is NEEDS_PERMISSION and
        // no activity is started.
        assertEquals(InstallLaunchOutcome.NEEDS_PERMISSION, AppUpdateChecker.launchSystemInstaller(app, apk))
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(InstallLaunchOutcome.LAUNCHED, AppUpdateChecker.launchSystemInstaller(app, apk))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.quaririo.zhengdian.updates/updates/${apk.name}", intent.data.toString())
    }

    @Test
    fun aDownloadWhoseDigestDoesNotMatchFails() = runBlocking {
        // The offer is fetched before the apk is overwritten with its reversed bytes, so the
        // downloaded file no longer matches the digest in the offer.
        val info = offered()
        File(serverDir, "zhengdian.apk").writeBytes(apkBytes.reversedArray())

        val result = AppUpdateChecker.downloadAndVerify(app, info) {}

        assertTrue(result is AppUpdateDownloadState.Failed)
        // A failed verification leaves no file behind in the cache's updates folder.
        assertFalse(File(app.cacheDir, "updates").listFiles().orEmpty().any())
    }
}
