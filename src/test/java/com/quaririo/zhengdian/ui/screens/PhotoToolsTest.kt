/*
 * Calls the add sheet's photo functions directly with a real ZhengdianViewModel:
 * handlePhotoCropped, runInitialStickerAnalysis, openAddSheet with a camera path, and
 * applyRecropOcrResult against a hosted CupVoucherItem. Two tests open a saved drink in
 * AddEditEntryScreen through ComposeWindows, work on its sticker, save, and read the stored entry
 * back. Images are drawn as bitmaps with distinct colour regions, so geometry can be checked by
 * pixel colour and aspect ratio. The long argument lists pass fresh state holders for everything a
 * test doesn't inspect.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.media.NormalizedCropRect
import com.quaririo.zhengdian.data.media.PhotoCropAspect
import com.quaririo.zhengdian.data.media.PhotoCropExporter
import com.quaririo.zhengdian.data.media.PhotoCropMath
import com.quaririo.zhengdian.data.ocr.CupStickerRecognitionResult
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.AddPhotoImport
import com.quaririo.zhengdian.ui.AddPhotoSource
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.CutoutPhotoOutcome
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The photo tools of the add sheet: crop, cup sticker, camera (the cut-out: AddEditEntryScreenTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoToolsTest {
    @Before
    fun loadNativeGraphics() = ComposeWindows.loadNativeGraphics()

    @After
    fun releaseFrameClock() = ComposeWindows.release()

    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication

    /**
     * Same polling as elsewhere: Compose idles each round, the first non-null probe result is
     * returned, and after 20 s of wall-clock time it throws AssertionError.
     */
    private fun <T : Any> await(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            ComposeWindows.idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Loose thresholds, so colours that JPEG encoding shifts slightly still count.
     */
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
        // Saved as PNG, so the source pixels are exact before cropping.
        val source = viewModel.saveImageBytes(png, "png")

        // As the crop sheet applies it: 1:1 on the 4:3 photo keeps the middle 300 x 300, and a right
        // turn makes the red half the top.
        val square = PhotoCropMath.fitAspect(NormalizedCropRect.FULL, PhotoCropAspect.SQUARE.targetRatio(4f / 3f), 4f / 3f)
        // Exports the rotated crop from the saved file as JPEG bytes.
        val bytes = PhotoCropExporter.exportCroppedJpegBytes(viewModel.resolvePhotoFile(source)!!, 1, PhotoCropMath.rotateClockwise(square))!!
        val draftPhotos = mutableStateListOf(DraftPhoto(originalFileName = source))
        // Replaces the draft with the given id; this is runBlocking's scope, in which the work is
        // launched.
        handlePhotoCropped(
            draftPhotos, ArrayDeque(), draftPhotos.first().id, mutableSetOf(), mutableStateListOf(), viewModel, bytes,
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), this, app, null,
            mutableStateOf(null), androidx.compose.ui.unit.Density(1f), true, null, true, mutableStateOf(IntSize.Zero),
            0, 0, 0, false, false, mutableStateOf(null), mutableStateOf(false), mutableStateOf(EntryDisplayStyle.COVER),
        )
        // The draft's originalFileName now names the exported crop, which is decoded from disk.
        val out = BitmapFactory.decodeFile(viewModel.resolvePhotoFile(draftPhotos.first().originalFileName)!!.path)
        assertEquals(300, out.width)
        assertEquals(300, out.height)
        // y = 40 is in the top half, which came from the red left; y = 260 is in the bottom half,
        // which came from the blue right.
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
        // A session with one source, p1, marked finished with the saved file, so the analysis can
        // find its photo.
        val session = AddEntrySession(listOf(AddPhotoSource("file:///cup.png", id = "p1")), false, false)
        session.finishPhoto("p1", fileName)
        val draftPhotos = mutableStateListOf(DraftPhoto(id = "p1", originalFileName = fileName))
        val done = mutableStateOf(false)
        val sticker = mutableStateOf<String?>(null)
        // Starts as a meal, so DRINK below shows that the analysis changed it.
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
        // Asserted with no waiting: the analysis is complete once the call returns.
        assertTrue(done.value)
        assertTrue(viewModel.resolvePhotoFile(sticker.value)!!.isFile)
        assertTrue(expanded.value)
        assertEquals(FoodCategory.DRINK, category.value)
        // The draft photo itself is tagged as a drink, not just the form's category.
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
        // Opening from a capture path starts a session at once, flagged as coming from the camera.
        val session = viewModel.activeAddSession.value!!
        assertTrue(session.fromCameraCapture)
        // Waits until the session's single file reaches Ready, then decodes the saved copy.
        val ready = await { session.progress.value.files.values.single() as? AddPhotoImport.Ready }
        val saved = BitmapFactory.decodeFile(viewModel.resolvePhotoFile(ready.fileName)!!.path)
        assertEquals(64, saved.width)
        assertTrue(saved.getPixel(32, 24).isRed())
        // Waits for the capture file to be deleted once its photo has been imported.
        await { capture.takeUnless { it.exists() }?.let { true } }
    }

    /** A JPEG of a blank 2:1 sticker, or with [photo] a cup with a blank 340 x 360 label. */
    private fun cupJpeg(photo: Boolean): ByteArray {
        // Without photo: a 200 x 100 near-white sticker, 2:1. With photo: the near-white fill is
        // overwritten by the brown cup and its 340 x 360 label.
        val bitmap = Bitmap.createBitmap(if (photo) 600 else 200, if (photo) 800 else 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(248, 246, 240))
            if (photo) Canvas(this).apply {
                drawColor(Color.rgb(150, 104, 72))
                drawRect(130f, 220f, 470f, 580f, Paint().apply { color = Color.rgb(248, 246, 240) })
            }
        }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /**
     * Opens in the form a saved drink with a sticker, its mode picked by hand (delivery), and with
     * [withPhoto] the cup photo the sticker came from; runs [steps], saves, and returns the entry.
     */
    private fun editStickeredDrink(viewModel: ZhengdianViewModel, withPhoto: Boolean, steps: () -> Unit): EntryEntity {
        // Both images are saved; the photo is attached to the entry only when withPhoto is set.
        val sticker = runBlocking { viewModel.saveImageBytes(cupJpeg(photo = false), "jpg") }
        val photo = runBlocking { viewModel.saveImageBytes(cupJpeg(photo = true), "jpg") }
        runBlocking {
            app.entryRepository.saveEntry(
                EntryEntity(id = "d1", datetime = 1_000L, createdAt = 5L, updatedAt = 5L, title = "椰椰",
                    pickupMode = PickupMode.DELIVERY.rawValue, pickupStickerFile = sticker),
                listOfNotNull(PhotoEntity(id = "p1", entryId = "d1", fileName = photo, category = "drink").takeIf { withPhoto }),
            )
        }
        var left = false
        // Saving leaves the screen through onBack, which is the signal that the save finished.
        ComposeWindows.host { ZhengdianTheme { AddEditEntryScreen("d1", viewModel, onBack = { left = true }) } }
        // The voucher card shows the sticker and its adjust pill.
        await { ComposeWindows.texts().takeIf { app.getString(R.string.title_adjust_sticker) in it } }
        assertTrue(stickerShown())
        steps()
        ComposeWindows.click(app.getString(R.string.action_save))
        // Waits for onBack; takeIf turns false into null so polling continues.
        await { left.takeIf { it } }
        // The hand-picked delivery mode has to survive every edit the steps make.
        return runBlocking { viewModel.getEntry("d1") }!!.entry.also { assertEquals(PickupMode.DELIVERY.rawValue, it.pickupMode) }
    }

    /**
     * Matches by substring of the content description, so any node labelled as the sticker photo
     * counts.
     */
    private fun stickerShown() = ComposeWindows.nodes()
        .any { app.getString(R.string.label_sticker_photo) in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    @Test
    fun reRecognisingCutsTheStickerAgainFromItsPhoto() {
        // A blank label: its text can't be parsed here (README, Known limit), the new sticker is what fills.
        val viewModel = ZhengdianViewModel(app)
        val saved = editStickeredDrink(viewModel, withPhoto = true) {
            ComposeWindows.click(app.getString(R.string.title_adjust_sticker))
            ComposeWindows.click(app.getString(R.string.action_rerecognize))
            // Waits until no node reports progress, meaning the re-recognition has finished.
            await<Boolean> { ComposeWindows.nodes().none { SemanticsProperties.ProgressBarRangeInfo in it.config }.takeIf { it } }
        }
        // The new sticker is the photo's label, not the old 2:1 one.
        val sticker = BitmapFactory.decodeFile(viewModel.resolvePhotoFile(saved.pickupStickerFile)!!.path)
        // The new sticker's aspect is 340/360, about 0.94, while the old sticker's is 2; the
        // tolerance is 0.05.
        assertEquals(340f / 360f, sticker.width.toFloat() / sticker.height, 0.05f)
    }

    @Test
    fun removingTheStickerKeepsThePickupFields() {
        val saved = editStickeredDrink(ZhengdianViewModel(app), withPhoto = false) {
            ComposeWindows.click(app.getString(R.string.title_adjust_sticker))
            ComposeWindows.click(app.getString(R.string.action_remove_sticker))
            assertFalse(stickerShown())
        }
        assertNull(saved.pickupStickerFile)
    }

    @Test
    fun aRecognisedValueForAnEditedFieldWaitsUntilApplied() {
        val (code, spec, title, store) = List(4) { mutableStateOf("") }
        val brand = mutableStateOf<PickupBrand?>(null)
        val mode = mutableStateOf<PickupMode?>(PickupMode.DELIVERY)
        // Only the mode was edited by hand.
        val (codeEdited, brandEdited, modeEdited, specEdited) = List(4) { mutableStateOf(it == 2) }
        val (titleEdited, storeEdited) = List(2) { mutableStateOf(false) }
        val suggestion = mutableStateOf<RecropOcrDiffPlan?>(null)
        val fromRerecognize = mutableStateOf(false)
        val notice = mutableStateOf<String?>(null)
        val flag = { mutableStateOf(false) }
        ComposeWindows.host {
            ZhengdianTheme {
                CupVoucherItem(
                    LocalContext.current, mutableStateListOf(), 0, {}, ZhengdianViewModel(app), false,
                    FullscreenViewerController(), rememberCoroutineScope(), suggestion, mutableStateOf(null),
                    mutableStateOf(null), code, codeEdited, brand, brandEdited, mode, modeEdited, spec, specEdited,
                    flag(), fromRerecognize, notice, title, store, mutableStateOf(emptyList()), mutableStateOf(null),
                    flag(), flag(), flag(), flag(), mutableStateOf(null), flag(), mutableIntStateOf(0), flag(),
                    titleEdited, storeEdited, mutableStateOf(null),
                )
            }
        }
        // The result offers HEYTEA and PICKUP, flagged as coming from re-recognition.
        applyRecropOcrResult(
            code, brand, mode, spec, title, store, codeEdited, brandEdited, modeEdited, specEdited, titleEdited, storeEdited,
            notice, fromRerecognize, suggestion, CupStickerRecognitionResult(brand = PickupBrand.HEYTEA, mode = PickupMode.PICKUP),
            fromRerecognize = true,
        )
        ComposeWindows.idle()
        // Brand wasn't edited, so the recognised brand is applied at once.
        assertEquals(PickupBrand.HEYTEA, brand.value)
        // Mode was edited by hand, so DELIVERY stays and PICKUP waits as a suggestion behind the
        // apply button.
        assertEquals(PickupMode.DELIVERY, mode.value)
        ComposeWindows.click(app.getString(R.string.action_apply))
        assertEquals(PickupMode.PICKUP, mode.value)
        // Applying takes PICKUP and removes the button, leaving nothing pending.
        assertFalse(app.getString(R.string.action_apply) in ComposeWindows.texts())
    }
}
