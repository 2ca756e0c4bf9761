/*
 * Exercises two view model jobs with the manifest's ZhengdianApplication: downloading the WenKai
 * font over HTTP from a local server process, and cutting out a saved photo into a PNG whose alpha
 * follows the subject. The font test points the view model at the server through the
 * zhengdian.fontUrl system property. tearDown clears that property, stops the server process and
 * deletes its directory, so one test's URL and files do not reach the next.
 */
package com.quaririo.zhengdian.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.quaririo.zhengdian.ZhengdianApplication
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs of the view model as the screens call it, with the application of the manifest. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZhengdianViewModelTest {
    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication
    /**
     * nanoTime makes the directory name differ on each run, so leftovers from an earlier run are
     * not served.
     */
    private val serverDir = File(System.getProperty("java.io.tmpdir"), "zhengdian-fonts-${System.nanoTime()}")
    private var server: Process? = null

    @After
    fun tearDown() {
        System.clearProperty("zhengdian.fontUrl")
        server?.destroy()
        serverDir.deleteRecursively()
    }

    /**
     * Same polling as elsewhere: up to 20 s, with the main looper idled before each probe.
     */
    private fun <T : Any> await(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Starts the stand-in download server of stubs/updates-server and returns its base address. */
    private fun startServer(): String {
        // Launches the single-file Java source with the same JVM that runs the tests, passing 0
        // and serverDir as arguments.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "stubs/updates-server/UpdatesServer.java", "0", serverDir.path,
        ).redirectErrorStream(true).start()
        server = process
        val banner = process.inputStream.bufferedReader().readLine().orEmpty()
        return Regex("http://\\S+/").find(banner)?.value ?: error("server did not start: $banner")
    }

    @Test
    fun theWenkaiFontDownloadsAndAServerErrorLeavesItFailed() {
        // The bundled serif font is served under the WenKai file name; the test compares only
        // bytes.
        val font = File("src/main/assets/NotoSerifSC-SemiBold.ttf").readBytes()
        File(serverDir, "fonts").mkdirs()
        File(serverDir, "fonts/LXGWWenKaiScreen.ttf").writeBytes(font)
        val base = startServer()

        System.setProperty("zhengdian.fontUrl", "${base}fonts/LXGWWenKaiScreen.ttf")
        val viewModel = ZhengdianViewModel(app)
        viewModel.downloadWenkaiFont()
        await { viewModel.wenkaiDownloadState.value as? FontDownloadState.Ready }
        // A fresh view model reports reload version 1 after one successful download.
        assertEquals(1, viewModel.fontReloadVersion.value)
        val downloaded = File(app.filesDir, "fonts/LXGWWenKaiScreen.ttf")
        assertArrayEquals(font, downloaded.readBytes())

        // Deleted first, so the later check proves the failed download leaves no file behind.
        downloaded.delete()
        System.setProperty("zhengdian.fontUrl", "${base}fonts/missing.ttf")
        val again = ZhengdianViewModel(app)
        again.downloadWenkaiFont()
        val failed = await { again.wenkaiDownloadState.value as? FontDownloadState.Failed }
        // A 404 from the server is reported as the message "HTTP 404".
        assertEquals("HTTP 404", failed.message)
        assertTrue(!downloaded.exists())
    }

    @Test
    fun aCutoutOfASavedPhotoIsAPngWhoseAlphaFollowsTheSubject() = runBlocking {
        // A 600x400 light background with a dark anti-aliased circle of radius 120 at its centre.
        val photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.rgb(236, 230, 218))
                drawCircle(300f, 200f, 120f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(60, 40, 30) })
            }
        }
        val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val viewModel = ZhengdianViewModel(app)
        val source = viewModel.saveImageBytes(bytes, "png")

        val outcome = viewModel.cutoutPhoto(source) as CutoutPhotoOutcome.Success
        val cut = BitmapFactory.decodeFile(viewModel.resolvePhotoFile(outcome.fileName)!!.path)
        // The centre pixel lies inside the circle and must be nearly opaque; the pixel at (2, 2)
        // is background and must be nearly transparent.
        assertTrue(Color.alpha(cut.getPixel(cut.width / 2, cut.height / 2)) > 240)
        assertTrue(Color.alpha(cut.getPixel(2, 2)) < 16)
        // An unknown file name yields Failed("source_file_not_found") instead of throwing.
        assertEquals(CutoutPhotoOutcome.Failed("source_file_not_found"), viewModel.cutoutPhoto("missing.png"))
    }
}
