/*
 * Hosts AddEditEntryPhotoSourceHost as the editor does, with a real ZhengdianViewModel and state
 * holders the tests can read back, and opens it for a meal or for a sticker. The camera and
 * library rows are driven through Robolectric's shadow activity: the started intent is read back,
 * its action checked, and a result delivered to it. The picked file is imported asynchronously, so
 * the tests poll with await until the draft, the sticker file or the deleted capture shows up.
 * JUnit creates a new instance for every test, so each one starts with an empty draft list and the
 * sheet closed.
 */
package com.quaririo.zhengdian.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The add form's photo source sheet: camera and library for meal photos and the cup sticker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoSourceHostTest {
    @Before
    fun loadNativeGraphics() = ComposeWindows.loadNativeGraphics()

    @After
    fun releaseFrameClock() = ComposeWindows.release()

    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication
    private val viewModel = ZhengdianViewModel(app)
    /**
     * Which purpose the sheet is open for; null once a choice has closed it.
     */
    private val sheet = mutableStateOf<MediaSourcePurpose?>(null)
    private val drafts = mutableStateListOf<DraftPhoto>()
    private val category = mutableStateOf<FoodCategory?>(null)
    private val sticker = mutableStateOf<String?>(null)
    private val pickupExpanded = mutableStateOf(false)
    private val cropperOptions = mutableStateOf<List<CropSourceOption>>(emptyList())
    private val cropperInitial = mutableStateOf<String?>(null)

    /** The sheet open for [purpose], as the editor hosts it. */
    private fun open(purpose: MediaSourcePurpose): ComponentActivity {
        sheet.value = purpose
        // Factories for fresh, independent states passed to the parameters these tests never read.
        val f = { mutableStateOf(false) }
        val s = { mutableStateOf("") }
        // Every other parameter gets an empty or default holder, so nothing is shared between
        // slots.
        return ComposeWindows.host {
            ZhengdianTheme {
                AddEditEntryPhotoSourceHost(
                    sheet, null, null, viewModel, drafts, mutableStateListOf(), mutableIntStateOf(0),
                    mutableStateOf(PhotoPreviewMode.SINGLE), category, f(), f(), mutableLongStateOf(0L), f(), s(),
                    mutableStateOf(null), mutableStateOf(null), s(), mutableStateOf(LocationSourcePriority.NONE),
                    mutableStateOf(null), mutableStateOf(null), f(), sticker, mutableStateOf(null), s(),
                    mutableStateOf<PickupBrand?>(null), mutableStateOf<PickupMode?>(null), s(), s(), f(), f(), f(), f(),
                    f(), f(), pickupExpanded, f(), mutableStateOf(null), f(), mutableStateOf(null), f(), cropperOptions,
                    cropperInitial, f(), mutableSetOf(), mutableSetOf(), ArrayDeque(), mutableStateOf(null),
                    mutableStateOf(null), mutableStateOf(null), mutableStateOf(IntSize.Zero), mutableStateOf(0L),
                    mutableStateListOf(), mutableStateOf(null), f(), mutableStateOf(EntryDisplayStyle.COVER),
                    mutableSetOf(),
                )
            }
        }
    }

    /**
     * Polls for up to 20 s of wall-clock time, idling Compose before each probe and sleeping 20 ms
     * between tries; returns the first non-null result, otherwise throws AssertionError.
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
     * JPEG at quality 90; returns the same file so the call can be chained.
     */
    private fun Bitmap.writeTo(file: File) = file.also { out ->
        out.outputStream().use { compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * A 32 x 24 bitmap filled with solid red.
     */
    private fun red() = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /** Picks [file] in the library row's picker. */
    private fun pick(activity: Activity, file: File) {
        ComposeWindows.click(app.getString(R.string.action_pick_library))
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The library row must launch the system photo picker, not another intent.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)
        // The result carries the file's Uri as data, as the picker returns a selection.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aMealPhotoPickedFromTheLibraryJoinsTheDrafts() {
        val activity = open(MediaSourcePurpose.MEAL)
        // For a meal with no drafts, cropping from the current photo isn't offered.
        assertFalse(app.getString(R.string.action_crop_from_current_photo) in ComposeWindows.texts())
        pick(activity, red().writeTo(File(app.filesDir, "meal.jpg")))
        // The sheet closes as soon as the result arrives, before the import has finished.
        assertNull(sheet.value)
        // singleOrNull waits for exactly one draft; two drafts would never satisfy it.
        val draft = await { drafts.singleOrNull() }
        // The draft names a copy in the app's photo storage, not the picked file.
        assertTrue(viewModel.resolvePhotoFile(draft.originalFileName)!!.isFile)
    }

    @Test
    fun aCapturedMealPhotoJoinsTheDraftsAndItsCaptureFileIsDropped() {
        val activity = open(MediaSourcePurpose.MEAL)
        ComposeWindows.click(app.getString(R.string.action_take_photo))
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera writes the photo into the file behind the Uri it was handed.
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The last path segment of the handed Uri names the file in cacheDir/camera; that folder
        // already exists at this point, since writing into it would otherwise fail.
        val file = red().writeTo(File(File(app.cacheDir, "camera"), output.lastPathSegment!!))
        // The result carries no data; the photo is read from the file written above.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        val draft = await { drafts.singleOrNull() }
        assertTrue(viewModel.resolvePhotoFile(draft.originalFileName)!!.isFile)
        // Waits until the host deletes the capture file after importing its photo.
        await { file.takeUnless { it.exists() }?.let { true } }
    }

    @Test
    fun aPickedStickerPhotoIsScannedIntoTheCupSticker() {
        // A cup with a blank white label, as the sticker analysis test draws it.
        val cup = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.rgb(150, 104, 72))
                drawRect(130f, 220f, 470f, 580f, Paint().apply { color = Color.rgb(248, 246, 240) })
            }
        }
        pick(open(MediaSourcePurpose.STICKER), cup.writeTo(File(app.filesDir, "cup.jpg")))
        // Waits for the sticker's file name, which the analysis sets asynchronously.
        val file = await { sticker.value }
        assertTrue(viewModel.resolvePhotoFile(file)!!.isFile)
        // A scanned sticker expands the pickup fields and turns the entry into a drink.
        assertTrue(pickupExpanded.value)
        assertEquals(FoodCategory.DRINK, category.value)
        // The cup photo becomes a sticker only, not a meal draft.
        assertTrue(drafts.isEmpty())
    }

    @Test
    fun croppingFromTheCurrentPhotoOpensTheStickerCropperOnIt() {
        // The photo is saved into app storage first so the draft names a real file.
        val name = runBlocking { viewModel.saveImageBytes(red().writeTo(File(app.filesDir, "c.jpg")).readBytes(), "jpg") }
        drafts.add(DraftPhoto(originalFileName = name))
        open(MediaSourcePurpose.STICKER)
        // Opening the cropper closes the sheet and offers the draft's photo both as the only
        // option and as the starting one.
        ComposeWindows.click(app.getString(R.string.action_crop_from_current_photo))
        assertNull(sheet.value)
        assertEquals(name, cropperInitial.value)
        assertEquals(listOf(name), cropperOptions.value.map { it.fileName })
    }
}
