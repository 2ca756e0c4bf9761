/*
 * Draws synthetic 600 by 400 photos of a dark shape on a light ground and saves them as PNG files.
 * Each photo goes through the MnnCutoutEngine built with the default CNN model spec. A cut-out
 * comes back as PNG bytes plus crop bounds normalized to the photo's size, and the tests decode
 * both to check where the crop sits and which pixels are opaque. Robolectric's native graphics
 * mode makes drawing, compressing and decoding produce real pixels.
 */
package com.quaririo.zhengdian.data.cutout

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The photo cut-out as ZhengdianApplication builds it, on the MNN stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CutoutEngineTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own engine.
     */
    private val engine: CutoutEngine = MnnCutoutEngine(app, CutoutModelSpec.defaultCnnSpec())

    /** A dark subject drawn on a light ground, 600 x 400. */
    private fun photo(name: String, draw: Canvas.(Paint) -> Unit): File {
        val bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(236, 230, 218))
        // The lambda receives the subject's fill paint, so a test chooses only the shape; the
        // ground and subject colours stay fixed.
        canvas.draw(Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(60, 40, 30) })
        return File(app.filesDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun cutout(source: File): Pair<Bitmap, NormalizedCropBounds> = runBlocking {
        // The cast fails the test with a ClassCastException if the engine returns anything but
        // Success, and the non-null assertion fails it if the bounds are absent.
        val result = engine.cutoutPhoto(source) as CutoutResult.Success
        BitmapFactory.decodeByteArray(result.pngBytes, 0, result.pngBytes.size) to result.normalizedBounds!!
    }

    /**
     * The tolerance is 0.04 of the photo's size, which is 24 pixels across the 600-pixel width and
     * 16 pixels down the 400-pixel height.
     */
    private fun assertNear(expected: Float, actual: Float) = assertTrue("$actual !~ $expected", abs(expected - actual) < 0.04f)

    @Test
    fun theAlphaFollowsEachSubject() {
        // A round bowl on the left: opaque in the middle, clear in the corners of its square crop.
        val (bowl, bowlBounds) = cutout(photo("bowl.png") { drawOval(RectF(60f, 80f, 300f, 320f), it) })
        // The oval starts at x 60 of 600, giving a left of 0.1. It spans y 80 to 320, which is 240
        // of 400 and gives a height of 0.6.
        assertNear(0.1f, bowlBounds.left)
        assertNear(0.6f, bowlBounds.height)
        // getPixel reads alpha from the decoded PNG; above 240 counts as opaque and below 16 as
        // clear.
        assertTrue(Color.alpha(bowl.getPixel(bowl.width / 2, bowl.height / 2)) > 240)
        assertTrue(Color.alpha(bowl.getPixel(bowl.width / 10, bowl.height / 10)) < 16)

        // A wide bar low on the right: another crop, opaque right up to its corners.
        val (bar, barBounds) = cutout(photo("bar.png") { drawRect(330f, 260f, 570f, 340f, it) })
        // The bar starts at x 330 of 600 (0.55) and y 260 of 400 (0.65). At 240 by 80 pixels, its
        // crop is more than twice as wide as it is tall.
        assertNear(0.55f, barBounds.left)
        assertNear(0.65f, barBounds.top)
        assertTrue(bar.width > 2 * bar.height)
        assertTrue(Color.alpha(bar.getPixel(bar.width / 10, bar.height / 2)) > 240)
    }

    @Test
    fun anEmptyPhotoHasNoSubject() = runBlocking {
        // A photo that holds only the ground must give NoSubject rather than Success.
        assertEquals(CutoutResult.NoSubject, engine.cutoutPhoto(photo("empty.png") { }))
    }
}
