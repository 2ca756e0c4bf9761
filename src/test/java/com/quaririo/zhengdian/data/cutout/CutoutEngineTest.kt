package com.quaririo.zhengdian.data.cutout

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The photo cut-out as ZhengdianApplication builds it, run through the MNN stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CutoutEngineTest {
    private val app: Application = RuntimeEnvironment.getApplication().also { org.robolectric.shadows.ShadowLog.stream = System.out }

    private fun photo(name: String, draw: Canvas.(Paint) -> Unit): File {
        val bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(236, 230, 218))
        canvas.draw(Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(60, 40, 30) })
        return File(app.filesDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test
    fun cutsOutTheDrawnSubject() = runBlocking {
        val engine = MnnCutoutEngine(app, CutoutModelSpec.defaultCnnSpec())
        val result = engine.cutoutPhoto(photo("bowl.png") { drawOval(RectF(60f, 80f, 300f, 320f), it) })
        if (result !is CutoutResult.Success) fail("cut-out failed: $result")
        result as CutoutResult.Success
        val png = BitmapFactory.decodeByteArray(result.pngBytes, 0, result.pngBytes.size)
        println("bounds=${result.normalizedBounds} size=${png.width}x${png.height} backend=${result.backendLabel}")
        assertEquals("CPU_LOW", result.backendLabel)
    }
}
