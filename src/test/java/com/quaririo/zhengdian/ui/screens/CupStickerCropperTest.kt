/*
 * Tests the add form's manual cup-sticker cropper on drawn bitmaps: cupStickerBytes as a plain
 * crop and flattened by the app, touch hit-testing and drag math in image coordinates, and the
 * whole sheet flow. In the flow test a ZhengdianViewModel saves a photo, and openStickerCropper
 * fills the source options that make the hosted sheet appear. After the detected outline appears,
 * the test rotates the image and confirms. saveCroppedStickerAndRecognize then stores the sticker,
 * and the test checks its orientation. Native graphics are loaded before each test and the Compose
 * host is released after it.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.cutout.NormPoint
import com.quaririo.zhengdian.data.cutout.StickerAlignment
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The manual cup-sticker cropper of the add form. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CupStickerCropperTest {
    @Before
    fun loadNativeGraphics() = ComposeWindows.loadNativeGraphics()

    @After
    fun releaseFrameClock() = ComposeWindows.release()

    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication

    /**
     * The thresholds leave room for colours shifted by resampling at the sticker's edges.
     */
    private fun Int.isRed() = Color.red(this) > 200 && Color.blue(this) < 60

    /** A 400 x 300 blue photo with a red sticker over the middle half of each side. */
    private fun drawnSticker() = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply {
            drawColor(Color.BLUE)
            drawRect(100f, 75f, 300f, 225f, Paint().apply { color = Color.RED })
        }
    }

    /**
     * The points run clockwise from (0.25, 0.25). Zero sag on both curves makes every edge
     * straight.
     */
    private val stickerQuad = StickerAlignment(
        NormPoint(0.25, 0.25), NormPoint(0.75, 0.25), NormPoint(0.75, 0.75), NormPoint(0.25, 0.75),
        topCurveSag = 0.0, bottomCurveSag = 0.0,
    )

    @Test
    fun theQuadIsCutOutAndFlattenedToTheSticker() = runBlocking {
        val photo = drawnSticker()
        // Without an unwarper or the app, a plain crop of the quad's box.
        val plain = cupStickerBytes(null, null, photo, stickerQuad, false)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(200, plain.width)
        assertEquals(150, plain.height)
        assertTrue(plain.getPixel(4, 4).isRed() && plain.getPixel(196, 146).isRed())
        // The app's engine flattens the same quad: a landscape sticker, red all over.
        val flat = cupStickerBytes(null, app, photo, stickerQuad, false)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertTrue(flat.width > flat.height)
        assertTrue(flat.getPixel(flat.width / 2, flat.height / 2).isRed() && flat.getPixel(6, 6).isRed())
    }

    @Test
    fun aTouchGrabsTheNearestCornerOrTheBoxAndADragMovesIt() {
        // The image is 400 x 300, offset by (20, 10).
        val imageRect = Rect(20f, 10f, 420f, 310f)
        // The top-left corner sits at (120, 85).
        assertEquals(CropDragHandle.TOP_LEFT, hitTestCrop(Offset(130f, 95f), imageRect, stickerQuad, 30f))
        // (220, 160) is the box's centre, far from every corner, so the touch moves the whole box.
        assertEquals(CropDragHandle.MOVE_BOX, hitTestCrop(Offset(220f, 160f), imageRect, stickerQuad, 30f))
        // The touch lies outside the box and away from every corner.
        assertNull(hitTestCrop(Offset(30f, 300f), imageRect, stickerQuad, 30f))
        // A drag of (-40, -30) px over a 400 x 300 image is (-0.1, -0.1) in normalised terms, so
        // top-left goes from 0.25 to 0.15. Rounding to hundredths absorbs floating-point error,
        // and the opposite corner stays put.
        val dragged = updateAlignmentFromDrag(stickerQuad, CropDragHandle.TOP_LEFT, Offset(-40f, -30f), imageRect)
        assertEquals(NormPoint(0.15, 0.15), dragged.topLeft.let { NormPoint(Math.round(it.x * 100) / 100.0, Math.round(it.y * 100) / 100.0) })
        assertEquals(stickerQuad.bottomRight, dragged.bottomRight)
    }

    @Test
    fun aTurnedStickerIsAppliedSavedAndSetOnTheEntry() {
        val viewModel = ZhengdianViewModel(app)
        // A wide white label on a brown cup.
        val photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.rgb(150, 104, 72))
                drawRect(150f, 120f, 450f, 280f, Paint().apply { color = Color.rgb(248, 246, 240) })
            }
        }
        // saveImageBytes returns the stored file name, which becomes the draft's original and the
        // cropper's source.
        val source = runBlocking {
            viewModel.saveImageBytes(ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), "png")
        }
        // The add form's state held in plain state objects. openStickerCropper writes options,
        // initialFileName and fallbackOnly, and the confirm path writes sticker, rawSource and
        // recropping.
        val draftPhotos = mutableStateListOf(DraftPhoto(originalFileName = source))
        val rawSource = mutableStateOf<String?>(null)
        val sticker = mutableStateOf<String?>(null)
        val options = mutableStateOf<List<CropSourceOption>>(emptyList())
        val initialFileName = mutableStateOf<String?>(null)
        val fallbackOnly = mutableStateOf(false)
        val recropping = mutableStateOf(false)
        openStickerCropper(draftPhotos, rawSource, viewModel, sticker, options, initialFileName, fallbackOnly)
        ComposeWindows.host {
            ZhengdianTheme {
                val scope = rememberCoroutineScope()
                val context = LocalContext.current
                // As the add form hosts it.
                if (options.value.isNotEmpty()) {
                    CupStickerCropperSheet(
                        options.value, initialFileName.value, fallbackOnly.value, { options.value = emptyList() },
                        { sourceFileName, bytes ->
                            options.value = emptyList()
                            scope.launch {
                                // Of the many state arguments, the test reads back only sticker,
                                // rawSource and recropping. The rest are fresh throwaway states.
                                saveCroppedStickerAndRecognize(
                                    false, sourceFileName, viewModel, bytes, context, sticker, rawSource, mutableIntStateOf(0),
                                    mutableStateOf(false), mutableStateOf(false), mutableStateOf<Job?>(null), mutableStateOf(false),
                                    mutableStateOf<RecropOcrDiffPlan?>(null), mutableStateOf(false), mutableStateOf(null), recropping,
                                    mutableStateOf(""), mutableStateOf<PickupBrand?>(null), mutableStateOf<PickupMode?>(null),
                                    mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf(false),
                                    mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
                                    mutableStateOf(false),
                                )
                            }
                        },
                        viewModel::detectCupStickerAlignment,
                    )
                }
            }
        }
        // The auto-aligned message shows that detectCupStickerAlignment found an outline.
        await { app.getString(R.string.msg_cup_auto_aligned) in ComposeWindows.texts() }
        // A quarter turn drops the detected outline for the default box on the turned photo.
        ComposeWindows.click(app.getString(R.string.label_rotate_image))
        await { app.getString(R.string.msg_cup_auto_aligned) !in ComposeWindows.texts() }
        ComposeWindows.click(app.getString(R.string.msg_cup_confirm))
        // Done once a sticker file is set and recognition is no longer marked as recropping.
        await { sticker.value != null && !recropping.value }
        assertTrue(options.value.isEmpty())
        // rawSource keeps the name of the uncropped photo the sticker came from.
        assertEquals(source, rawSource.value)
        val saved = BitmapFactory.decodeFile(viewModel.resolvePhotoFile(sticker.value)!!.path)
        // After a quarter turn the wide label is saved taller than wide.
        assertTrue(saved.height > saved.width)
    }

    /**
     * Polls the probe every 20 ms, letting the Compose host catch up each time, and fails with
     * "timed out" after 20 s.
     */
    private fun await(probe: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!probe()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            ComposeWindows.idle()
            Thread.sleep(20)
        }
    }
}
