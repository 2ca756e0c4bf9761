package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.media.NormalizedCropRect
import com.quaririo.zhengdian.data.media.PhotoCropAspect
import com.quaririo.zhengdian.data.media.PhotoCropExporter
import com.quaririo.zhengdian.data.media.PhotoCropMath
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.AddPhotoImport
import com.quaririo.zhengdian.ui.AddPhotoSource
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The photo tools of the add sheet: crop, cup sticker, camera (the cut-out: AddEditEntryScreenTest). */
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

    private fun Int.isRed() = Color.red(this) > 200 && Color.blue(this) < 60
    private fun Int.isBlue() = Color.blue(this) > 200 && Color.red(this) < 60

    @Test
    fun aSquareCropTurnedRightIsExportedAndReplacesTheDraftPhoto() = runBlocking {
        // 400 x 300: the left half red, the right half blue.
        val viewModel = ZhengdianViewModel(app)
        val png = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.BLUE)
                drawRect(0f, 0f, 200f, 300f, Paint().apply { color = Color.RED })
            }
        }.let { bmp -> ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }
        val source = viewModel.saveImageBytes(png, "png")

        // As the crop sheet applies it: 1:1 on the 4:3 photo keeps the middle 300 x 300, and a right
        // turn makes the red half the top.
        val square = PhotoCropMath.fitAspect(NormalizedCropRect.FULL, PhotoCropAspect.SQUARE.targetRatio(4f / 3f), 4f / 3f)
        val bytes = PhotoCropExporter.exportCroppedJpegBytes(viewModel.resolvePhotoFile(source)!!, 1, PhotoCropMath.rotateClockwise(square))!!
        val draftPhotos = mutableStateListOf(DraftPhoto(originalFileName = source))
        handlePhotoCropped(
            draftPhotos, ArrayDeque(), draftPhotos.first().id, mutableSetOf(), mutableStateListOf(), viewModel, bytes,
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), this, app, null,
            mutableStateOf(null), androidx.compose.ui.unit.Density(1f), true, null, true, mutableStateOf(IntSize.Zero),
            0, 0, 0, false, false, mutableStateOf(null), mutableStateOf(false), mutableStateOf(EntryDisplayStyle.COVER),
        )
        val out = BitmapFactory.decodeFile(viewModel.resolvePhotoFile(draftPhotos.first().originalFileName)!!.path)
        assertEquals(300, out.width)
        assertEquals(300, out.height)
        assertTrue(out.getPixel(150, 40).isRed())
        assertTrue(out.getPixel(150, 260).isBlue())
    }

    @Test
    fun aStickerOnTheFirstPhotoIsExtractedAndMakesTheEntryADrink() = runBlocking {
        // A cup with a blank white label. Code and brand can't be read here: PickupCode's patterns
        // and the QR host's label split are hidden in the first commit (README, Known limit).
        val photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.rgb(150, 104, 72))
            drawRect(130f, 220f, 470f, 580f, Paint().apply { color = Color.rgb(248, 246, 240) })
        }
        val viewModel = ZhengdianViewModel(app)
        val fileName = viewModel.saveImageBytes(
            ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), "png",
        )
        val session = AddEntrySession(listOf(AddPhotoSource("file:///cup.png", id = "p1")), false, false)
        session.finishPhoto("p1", fileName)
        val draftPhotos = mutableStateListOf(DraftPhoto(id = "p1", originalFileName = fileName))
        val done = mutableStateOf(false)
        val sticker = mutableStateOf<String?>(null)
        val category = mutableStateOf<FoodCategory?>(FoodCategory.MEAL)
        val expanded = mutableStateOf(false)
        runInitialStickerAnalysis(
            session, "p1", viewModel, draftPhotos, mutableStateOf(false), mutableStateOf(false), done,
            mutableStateOf(false), mutableStateOf(false), app, androidx.compose.ui.unit.Density(1f), true, null, true,
            mutableStateOf(IntSize.Zero), 0, 0, 0, false, mutableStateOf(null), mutableStateOf(0L),
            mutableStateOf(false), null, mutableSetOf(), mutableSetOf(), ArrayDeque(), this, mutableStateOf(null),
            mutableStateOf(null), 0, false, mutableStateListOf(), mutableStateOf(null), mutableStateOf(false),
            mutableStateOf(EntryDisplayStyle.COVER), mutableSetOf(), sticker, mutableStateOf(null),
            mutableStateOf(""), mutableStateOf<PickupBrand?>(null), mutableStateOf<PickupMode?>(null), mutableStateOf(""), mutableStateOf(""),
            mutableStateOf(""), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), expanded, category,
            mutableIntStateOf(0),
        )
        assertTrue(done.value)
        assertTrue(viewModel.resolvePhotoFile(sticker.value)!!.isFile)
        assertTrue(expanded.value)
        assertEquals(FoodCategory.DRINK, category.value)
        assertEquals(FoodCategory.DRINK, draftPhotos.first().category)
    }

    @Test
    fun aCameraCaptureOpensTheAddSessionWithThePhotoAndDropsTheCaptureFile() {
        // What the camera leaves in the file PhotoSourceSheet handed it (its own test covers the hand-off).
        val capture = java.io.File(java.io.File(app.cacheDir, "camera").apply { mkdirs() }, "capture.jpg")
        capture.outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val viewModel = ZhengdianViewModel(app)
        viewModel.openAddSheet(capturedFilePath = capture.path)
        val session = viewModel.activeAddSession.value!!
        assertTrue(session.fromCameraCapture)
        val ready = await { session.progress.value.files.values.single() as? AddPhotoImport.Ready }
        val saved = BitmapFactory.decodeFile(viewModel.resolvePhotoFile(ready.fileName)!!.path)
        assertEquals(64, saved.width)
        assertTrue(saved.getPixel(32, 24).isRed())
        await { capture.takeUnless { it.exists() }?.let { true } }
    }
}
