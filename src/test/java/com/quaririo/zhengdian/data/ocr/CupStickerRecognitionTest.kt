/*
 * Draws a cup-coloured photo, optionally with a white label carrying three lines of text, and
 * passes it through MnnCupStickerEngine and MnnOcrEngine. The sticker engine either extracts the
 * label as a bitmap plus JPEG bytes, or finds the label's corners as normalized points and then
 * unwarps the photo with them. The OCR engine reads lines from the extracted bitmap, and
 * PickupCode turns those lines into a brand and a pickup mode. A photo with no label, and a meal
 * on a light ground, must both give nothing.
 */
package com.quaririo.zhengdian.data.ocr

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.quaririo.zhengdian.data.cutout.CutoutModelSpec
import com.quaririo.zhengdian.data.cutout.MnnCupStickerEngine
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.domain.PickupMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The cup-sticker job as the view model runs it: extract the label from a photo, then read it
 * with OCR; engines built as ZhengdianApplication builds them, on the MNN stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CupStickerRecognitionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The sticker engine is built with the cup-sticker segmentation spec rather than the default
     * cut-out spec.
     */
    private val stickerEngine = MnnCupStickerEngine(app, CutoutModelSpec.cupStickerSegSpec())
    private val ocrEngine = MnnOcrEngine(app)

    /** A cup-coloured photo, with a white label printed with brand, pickup code and mode. */
    private fun photo(name: String, withSticker: Boolean): File {
        val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(150, 104, 72))
        if (withSticker) {
            // The label spans x 130 to 470 and y 220 to 580 of the 600 by 800 photo, and the
            // corner test expects these values.
            canvas.drawRect(130f, 220f, 470f, 580f, Paint().apply { color = Color.rgb(248, 246, 240) })
            val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(24, 24, 24)
                // The font is loaded from the app's assets so that the Chinese lines render with
                // real glyphs.
                typeface = Typeface.createFromAsset(app.assets, "NotoSerifSC-SemiBold.ttf")
            }
            // Each triple holds the text, its size and its baseline y. Every line starts at x 170,
            // inside the label.
            listOf(Triple("喜茶", 44f, 290f), Triple("A128", 84f, 420f), Triple("自提", 44f, 520f)).forEach { (text, size, y) ->
                ink.textSize = size
                canvas.drawText(text, 170f, y, ink)
            }
        }
        return File(app.filesDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test
    fun extractsTheStickerAndReadsItsLines() = runBlocking {
        // The non-null assertion fails the test if no sticker is found.
        val (sticker, jpeg) = stickerEngine.autoExtractStickerBitmap(photo("cup.png", withSticker = true))!!
        assertTrue(jpeg.isNotEmpty())
        // The label fills the extracted sticker: its centre is paper, not cup.
        val centre = sticker.getPixel(sticker.width / 2, sticker.height / 2)
        // Requiring red and blue both above 200 separates the near-white paper from the brown cup
        // colour, whose blue is only 72.
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) > 200)

        val texts = ocrEngine.recognizeLines(sticker).map { it.text }
        // The lines come back top to bottom, in the order they were drawn.
        assertEquals(listOf("喜茶", "A128", "自提"), texts)
        assertEquals(PickupBrand.HEYTEA, PickupCode.brand(texts))
        assertEquals(PickupMode.PICKUP, PickupCode.mode(texts))
    }

    @Test
    fun findsTheLabelCornersForTheManualAdjustment() = runBlocking {
        val upright = BitmapFactory.decodeFile(photo("cup.png", withSticker = true).path)
        val alignment = stickerEngine.detectStickerAlignment(upright)!!
        // The expected corners are the label's edges divided by the photo size. The 0.03 tolerance
        // is 18 pixels across and 24 pixels down.
        assertEquals(130.0 / 600, alignment.topLeft.x, 0.03)
        assertEquals(220.0 / 800, alignment.topLeft.y, 0.03)
        assertEquals(470.0 / 600, alignment.bottomRight.x, 0.03)
        assertEquals(580.0 / 800, alignment.bottomRight.y, 0.03)
        // Unwarping with the detected alignment must give non-empty JPEG bytes.
        assertTrue(stickerEngine.unwarpWithAlignmentOrNeuralJpeg(upright, alignment)!!.isNotEmpty())
    }

    @Test
    fun aPhotoWithoutAStickerGivesNothing() = runBlocking {
        val plain = photo("plain.png", withSticker = false)
        // Without a label, the extractor returns null rather than a bitmap.
        assertNull(stickerEngine.autoExtractStickerBitmap(plain))
        // The full-image OCR fallback finds no text either.
        assertTrue(ocrEngine.recognizeFile(plain).isEmpty())
        // A meal on a light plain ground: the bright ground reaches the photo's edges, no label.
        val meal = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        Canvas(meal).apply {
            drawColor(Color.rgb(236, 232, 224))
            drawCircle(160f, 120f, 80f, Paint().apply { color = Color.rgb(200, 40, 30) })
        }
        // The meal photo is saved to a file like the others, because the extractor reads its input
        // from a file.
        val mealFile = File(app.filesDir, "meal.png").apply { outputStream().use { meal.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        assertNull(stickerEngine.autoExtractStickerBitmap(mealFile))
    }
}
