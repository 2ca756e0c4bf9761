/*
 * Drives the add sheet body and the edit screen through their real composables on one
 * ZhengdianViewModel, then reads the repository to check what was stored. Each test hosts its
 * content with show, which keeps the activity so the @After step can remove its window, idle, and
 * restore the frame clock. The @Before steps set up native graphics on the test thread and run any
 * Compose dispatch left waiting. Input goes through semantics: type sets text on the nth editable
 * node across all windows, ComposeWindows.click presses labelled nodes, and await polls with full
 * idling.
 */
package com.quaririo.zhengdian.ui.screens

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.AddPhotoImport
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.FullscreenModalController
import com.quaririo.zhengdian.ui.navigation.AddEntrySheetBody
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The add sheet and the edit route, filled and saved through their composables. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough that the form's list composes the photo workbench and the fields below it at once.
@Config(qualifiers = "+h1600dp")
class AddEditEntryScreenTest {
    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication
    /**
     * JUnit makes a new instance for each test, so each test gets its own view model over the same
     * application and repository.
     */
    private val viewModel = ZhengdianViewModel(app)

    /**
     * Set by show, so teardown can remove exactly the window this test hosted.
     */
    private var shown: Activity? = null

    /**
     * Removes the hosted window, so the next test reads only its own, and lets the disposed
     * composition's last dispatches run before the looper is reset; then undoes the frame clock.
     */
    @Before
    fun loadNativeGraphics() = ComposeWindows.loadNativeGraphics()

    @After
    fun releaseFrameClock() {
        // removeViewImmediate detaches the decor view synchronously, before the final idle and
        // release run.
        shown?.let { it.windowManager.removeViewImmediate(it.window.decorView) }
        ComposeWindows.idle()
        ComposeWindows.release()
    }

    /**
     * A test class that ran before may leave Compose's main dispatcher waiting for a looper message
     * or frame that the looper's reset dropped, which stops every later effect and recomposition:
     * run its pending dispatch and frame work once before this test.
     */
    @Before
    fun drainUiDispatcher() {
        // Main's interceptor is the AndroidUiDispatcher. Its private dispatchCallback is read by
        // reflection, and getDeclaredField throws NoSuchFieldException if the field is absent.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback")
            .apply { isAccessible = true }.get(dispatcher) as Choreographer.FrameCallback
        // Calls the frame callback directly instead of waiting for the choreographer to post a
        // frame.
        callback.doFrame(System.nanoTime())
    }

    private fun show(content: @Composable () -> Unit) {
        // Wraps the content in ZhengdianTheme and keeps the hosting activity.
        shown = ComposeWindows.host { ZhengdianTheme(content = content) }
    }

    private fun <T : Any> await(probe: () -> T?): T {
        // Allows 30 s and idles through ComposeWindows.idle, so dialog windows are laid out
        // between probes.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            ComposeWindows.idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun jpeg(name: String, color: Int): File {
        val file = File(app.cacheDir, name)
        val bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * Root views of every window, including the sheet's dialog, read from WindowManagerGlobal's
     * private mViews list.
     */
    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>)
            .filterIsInstance<View>()
    }

    /**
     * Depth-first, so Compose roots come back in view-tree order.
     */
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    /** Types [value] into the [index]th text field on screen. */
    private fun type(index: Int, value: String) {
        // Fields are ordered by window, then by semantics pre-order within each root, so an index
        // depends on the current layout and on which fields are composed.
        val fields = windowViews().flatMap(::roots)
            .flatMap { it.semanticsOwner.rootSemanticsNode.flatten() }
            .filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // SetText replaces the whole text, so an empty value clears the field.
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        ComposeWindows.idle()
    }

    /**
     * Reads the repository directly, bypassing the view model.
     */
    private fun active(): List<EntryWithPhotos> = runBlocking { app.entryRepository.getAllActiveEntries() }

    @Test
    fun twoPhotosFillTheSheetAndSaveAnEntryWithTheirExifTimeAndPlace() {
        val first = jpeg("first.jpg", Color.RED)
        ExifInterface(first.path).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2025:05:04 12:30:00")
            setLatLong(31.2304, 121.4737)
            saveAttributes()
        }
        val second = jpeg("second.jpg", Color.BLUE)
        // Ids that exist before the save; the new entry is found later as the one missing from
        // this list.
        val before = active().map { it.entry.id }
        viewModel.openAddSheet(listOf(Uri.fromFile(first), Uri.fromFile(second)))
        val session = await { viewModel.activeAddSession.value }
        // Fresh modal and viewer controllers, with a no-op trailing callback.
        show { AddEntrySheetBody(session, viewModel, FullscreenModalController(), FullscreenViewerController()) {} }
        await { session.progress.value.files.values.all { it is AddPhotoImport.Ready }.takeIf { it } }
        // Waits for the notice that time and place were read from the photo, so the EXIF fill
        // lands before anything is typed.
        await { ComposeWindows.texts().contains("已从照片读取拍摄时间和地点").takeIf { it } }

        // Sets the current photo's category to drink. The assertions expect it on the first photo
        // only, together with the voucher fields that follow.
        ComposeWindows.click("饮品")
        // Fields: the current photo's name, the voucher's pickup code, spec and cover drink name, the card's title and note.
        type(0, "拿铁")
        type(1, "A123")
        // Opens the brand chooser, picks a brand, then picks a pickup mode. The assertions compare
        // the saved entry with the raw values of the brand and mode enums.
        ComposeWindows.click("选择品牌")
        ComposeWindows.click("瑞幸咖啡")
        ComposeWindows.click("自取")
        type(2, "大杯")
        // Index 3, the cover drink name, stays empty; index 4 is the card title, which becomes the
        // entry's title.
        type(4, "生椰拿铁")
        ComposeWindows.click("保存")

        val saved = await { active().firstOrNull { it.entry.id !in before } }
        // Saving from the sheet also clears the active session.
        await { (viewModel.activeAddSession.value == null).takeIf { it } }
        with(saved.entry) {
            assertEquals("生椰拿铁", title)
            // The EXIF time, read in the JVM's default zone.
            assertEquals(LocalDateTime.of(2025, 5, 4, 12, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), datetime)
            assertEquals(31.2304, latitude!!, 1e-4)
            assertEquals(121.4737, longitude!!, 1e-4)
            assertEquals("A123", pickupCode)
            assertEquals(PickupBrand.LUCKIN.rawValue, pickupBrand)
            assertEquals(PickupMode.PICKUP.rawValue, pickupMode)
            assertEquals("大杯", pickupSpec)
        }
        // A save from the sheet highlights the new entry.
        assertEquals(saved.entry.id, viewModel.highlightedEntryId.value)
        assertNotNull(await { viewModel.postSaveToast.value })
        val photos = saved.sortedPhotos
        // The saved photos keep the sources' ids, in the order they were picked.
        assertEquals(session.sources.map { it.id }, photos.map { it.id })
        // Only the first photo received a category and a name; the second keeps null for both.
        assertEquals(listOf(FoodCategory.DRINK, null), photos.map { it.foodCategory })
        assertEquals(listOf("拿铁", null), photos.map { it.name })
        photos.forEach { assertTrue(viewModel.resolvePhotoFile(it.fileName)!!.isFile) }
    }

    @Test
    fun anEntryOpensInTheFormAndSavesBackItsEdits() {
        // saveImageBytes returns a stored file name, and the resolved file's name is what the
        // photo row references.
        val photo = viewModel.resolvePhotoFile(runBlocking { viewModel.saveImageBytes(jpeg("p.jpg", Color.GREEN).readBytes(), "jpg") })!!
        runBlocking {
            // Seeded straight through the repository, with createdAt 5 and the photo's category
            // set to "meal".
            app.entryRepository.saveEntry(
                EntryEntity(id = "e1", datetime = 1_000L, createdAt = 5L, updatedAt = 5L, title = "生煎", store = "小杨生煎", note = "好吃"),
                listOf(PhotoEntity(id = "p1", entryId = "e1", fileName = photo.name, category = "meal")),
            )
        }
        var left = false
        show { AddEditEntryScreen("e1", viewModel, onBack = { left = true }) }
        await { ComposeWindows.texts().contains("小杨生煎").takeIf { it } }
        // Clears the first text field; below, the title must come back empty while store and note
        // keep their values.
        type(0, "")
        // The photo's category pill turns off and on again.
        val meal = app.getString(R.string.category_meal)
        ComposeWindows.click(meal)
        // Two clicks turn the pill off and on, so the saved category ends up back at meal.
        ComposeWindows.click(meal)
        ComposeWindows.click("保存")

        // The screen calls onBack after saving, and the repository is read only after that.
        await { left.takeIf { it } }
        val edited = runBlocking { viewModel.getEntry("e1") }!!
        assertEquals("", edited.entry.title)
        // An empty title displays the default meal title, compared here against its literal text.
        assertEquals("这一餐", edited.displayTitle(app.getString(com.quaririo.zhengdian.R.string.default_meal_title)))
        assertEquals("小杨生煎", edited.entry.store)
        assertEquals("好吃", edited.entry.note)
        // The edit keeps the original creation time.
        assertEquals(5L, edited.entry.createdAt)
        assertEquals(listOf("p1"), edited.photos.map { it.id })
        // The stored category "meal" comes back as FoodCategory.MEAL.
        assertEquals(FoodCategory.MEAL, edited.photos.single().foodCategory)
    }

    @Test
    fun theWorkbenchCutsThePhotoOutForTheSavedEntryAndOpensTheCropper() {
        // A light plate with a dark round subject.
        val plate = File(app.cacheDir, "plate.png")
        // The same picture as the view model cutout test: a 600x400 light plate with a dark circle
        // of radius 120 at its centre.
        plate.outputStream().use { out ->
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply {
                Canvas(this).apply {
                    drawColor(Color.rgb(236, 230, 218))
                    drawCircle(300f, 200f, 120f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(60, 40, 30) })
                }
            }.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        val before = active().map { it.entry.id }
        viewModel.openAddSheet(listOf(Uri.fromFile(plate)))
        val session = await { viewModel.activeAddSession.value }
        val viewer = FullscreenViewerController()
        show { AddEntrySheetBody(session, viewModel, FullscreenModalController(), viewer) {} }
        val sticker = app.getString(R.string.label_sticker)
        // Waits until the make-sticker action is on screen before clicking it.
        await { ComposeWindows.texts().takeIf { app.getString(R.string.action_make_sticker) in it } }
        ComposeWindows.click(app.getString(R.string.action_make_sticker))
        // The cut-out finishes asynchronously; the sticker label shows up once it is done.
        await { ComposeWindows.texts().takeIf { sticker in it } }
        // The pill shows the original again and then the cut-out already made.
        ComposeWindows.click(sticker)
        ComposeWindows.click(app.getString(R.string.label_original))
        await { ComposeWindows.texts().takeIf { sticker in it } }
        ComposeWindows.click(app.getString(R.string.action_manual_crop))
        // The manual crop action must open the fullscreen viewer with a PhotoCrop payload; any
        // other payload fails the cast.
        val crop = viewer.activePayload as FullscreenViewerPayload.PhotoCrop
        ComposeWindows.click("保存")

        val photo = await { active().firstOrNull { it.entry.id !in before } }.photos.single()
        assertTrue(photo.isCutout)
        // The cropper works on the original photo, not on the cut-out.
        assertEquals(viewModel.resolvePhotoFile(photo.originalFileName), crop.sourceFile)
        val cut = BitmapFactory.decodeFile(viewModel.resolvePhotoFile(photo.fileName)!!.path)
        // The stored cut-out's corner is background and must be nearly transparent.
        assertTrue(Color.alpha(cut.getPixel(2, 2)) < 16)
    }

    @Test
    fun cancellingTheSheetDiscardsTheDraft() {
        val before = active().size
        viewModel.openAddSheet(listOf(Uri.fromFile(jpeg("only.jpg", Color.RED))))
        val session = await { viewModel.activeAddSession.value }
        show { AddEntrySheetBody(session, viewModel, FullscreenModalController(), FullscreenViewerController()) {} }
        // Types into the first field, so the draft holds something to discard.
        type(0, "不存")
        ComposeWindows.click("取消")
        // click idles before returning, so the session is already gone here and nothing was saved.
        assertNull(viewModel.activeAddSession.value)
        assertEquals(before, active().size)
    }
}
