package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The photo tools of the add sheet: crop, cut-out, cup sticker, camera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoToolsTest {
    @After
    fun releaseFrameClock() = ComposeWindows.release()

    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication

    private fun <T : Any> await(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            ComposeWindows.idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Lets background decodes and exports finish, in real time, between steps. */
    private fun settle() = repeat(10) {
        Thread.sleep(100)
        ComposeWindows.idle()
    }

    private fun Int.isRed() = Color.red(this) > 200 && Color.blue(this) < 60
    private fun Int.isBlue() = Color.blue(this) > 200 && Color.red(this) < 60

    @Test
    fun aSquareCropTurnedRightIsExportedFromTheSourceFile() {
        // 400 x 300: the left half red, the right half blue.
        val source = File(app.filesDir, "crop-source.png")
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.BLUE)
                drawRect(0f, 0f, 200f, 300f, Paint().apply { color = Color.RED })
            }
        }.let { bmp -> source.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        var applied: ByteArray? = null
        ComposeWindows.host {
            ZhengdianTheme { PhotoCropperSheet(sourceFile = source, onDismiss = {}, onApplied = { applied = it }) }
        }
        settle()

        // 1:1 on a 4:3 photo keeps the middle 300 x 300; a right turn makes the red half the top.
        ComposeWindows.click("1:1")
        ComposeWindows.click(app.getString(R.string.action_rotate_right))
        settle()
        ComposeWindows.click(app.getString(R.string.action_apply_crop))
        val bytes = await { applied }
        val out = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(300, out.width)
        assertEquals(300, out.height)
        assertTrue(out.getPixel(150, 40).isRed())
        assertTrue(out.getPixel(150, 260).isBlue())
    }
}
