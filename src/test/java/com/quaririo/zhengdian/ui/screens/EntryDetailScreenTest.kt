package com.quaririo.zhengdian.ui.screens

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.FullscreenModalController
import com.quaririo.zhengdian.ui.components.FullscreenModalHost
import com.quaririo.zhengdian.ui.components.LocalFullscreenModalController
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The detail page of a two-photo entry: its fields and pages, the viewer, share, edit and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+w420dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EntryDetailScreenTest {
    /**
     * A share card still rendering on a worker resumes on the main thread when it ends; that message
     * has to run before the test ends, or Compose's main dispatcher waits for it in the next test.
     */
    @After
    fun releaseFrameClock() {
        ComposeWindows.release()
        while (Thread.getAllStackTraces().values.any { trace -> trace.any { "ShareCard" in it.className } }) Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }

    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication
    private val viewer = FullscreenViewerController()
    private val modals = FullscreenModalController()
    private var edits = 0
    private var backs = 0

    private fun png(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // The first NIO copy sets up the host's native buffer classes here; left to a worker thread,
        // that set-up aborts the test process now and then.
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(bitmap.byteCount))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Saves the entry and hosts its page as the app does: under the viewer controller, with the viewer above. */
    private fun open(): ZhengdianViewModel {
        val images = listOf(Color.RED, Color.BLUE, Color.WHITE).map { png(it) }
        val viewModel = ZhengdianViewModel(app)
        val (red, blue, sticker) = images.map { runBlocking { viewModel.saveImageBytes(it, "png") } }
        val photos = listOf(red to "meal", blue to "drink").mapIndexed { i, (file, category) ->
            PhotoEntity(id = "p$i", entryId = "e1", fileName = file, category = category, order = i)
        }
        val entry = EntryEntity(
            id = "e1", datetime = 1_746_333_000_000L, createdAt = 1L, updatedAt = 1L, title = "生煎套餐",
            store = "小杨生煎", city = "上海", latitude = 31.2304, longitude = 121.4737,
            pickupCode = "A127", pickupSpec = "大杯", pickupStickerFile = sticker,
        )
        runBlocking { app.entryRepository.saveEntry(entry, photos) }
        ComposeWindows.host {
            ZhengdianTheme(fontStyle = FontStylePreference.SYSTEM) {
                CompositionLocalProvider(LocalFullscreenViewerController provides viewer, LocalFullscreenModalController provides modals) {
                    EntryDetailScreen("e1", viewModel, onBack = { backs++ }, onEdit = { edits++ })
                    FullscreenModalHost(modals)
                    FullscreenViewerHost(viewer)
                }
            }
        }
        // Room emits the entry from its own thread.
        await { "小杨生煎" in ComposeWindows.texts() }
        return viewModel
    }

    /** Idles the page in real time until [done] holds (coroutines of Room and animations run off the looper). */
    private fun await(done: () -> Boolean) = repeat(50) { if (!done()) { Thread.sleep(100); ComposeWindows.idle() } }

    private fun descriptions() = ComposeWindows.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun SemanticsNode.click() {
        config[SemanticsActions.OnClick].action!!.invoke()
        ComposeWindows.idle()
    }

    /** The top bar's buttons from left to right: back, then the unlabeled share and more icons. */
    private fun topBarButtons(): List<SemanticsNode> {
        val nodes = ComposeWindows.nodes()
        val back = nodes.first { app.getString(R.string.menu_back) in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        val row = back.boundsInRoot
        return nodes.filter {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top
        }.sortedBy { it.boundsInRoot.left }
    }

    @Test
    fun pageShowsTheFieldsAndPagesAndOpensTheViewerAtTheTappedPhoto() {
        open()
        val texts = ComposeWindows.texts()
        for (field in listOf("生煎套餐", "小杨生煎", "上海", "正餐、饮品", "A127 · 大杯")) assertTrue("$field in $texts", field in texts)
        assertTrue(texts.toString(), texts.any { "2025" in it })
        // The place is a map snapshot card; the pager's dots say which page is shown.
        assertTrue(app.getString(R.string.label_location) in descriptions())
        assertTrue("1/2" in descriptions())

        ComposeWindows.nodes().first { it.config.getOrNull(SemanticsActions.PageRight) != null }
            .config[SemanticsActions.PageRight].action!!.invoke()
        await { "2/2" in descriptions() }
        assertTrue(descriptions().toString(), "2/2" in descriptions())

        // The photo on screen is the second; tapping it opens the viewer on it, with both photos.
        ComposeWindows.nodes().single {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.layoutInfo.isPlaced &&
                "生煎套餐" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }.click()
        val gallery = viewer.activePayload as FullscreenViewerPayload.Gallery
        assertEquals(1, gallery.initialIndex)
        assertEquals(2, gallery.photoFiles.size)
        assertTrue(descriptions().toString(), "照片 2" in descriptions() && "照片 1" !in descriptions())
    }

    @Test
    fun moreMenuHandsOnEditAndDeletesAfterConfirming() {
        open()
        val (_, _, more) = topBarButtons()
        more.click()
        val edit = app.getString(R.string.action_edit)
        ComposeWindows.click(edit)
        assertEquals(1, edits)
        // The menu's popup leaves in real time; its items would stand before the dialog's buttons.
        await { edit !in ComposeWindows.texts() }

        topBarButtons()[2].click()
        ComposeWindows.click(app.getString(R.string.action_delete))
        await { edit !in ComposeWindows.texts() }
        assertTrue(app.getString(R.string.confirm_delete_entry) in ComposeWindows.texts())
        ComposeWindows.click(app.getString(R.string.action_delete))
        await { backs > 0 }
        assertEquals(1, backs)
        assertTrue(runBlocking { app.entryRepository.observeActiveEntries().first() }.none { it.entry.id == "e1" })
    }

    @Test
    fun shareOpensTheShareCardSheet() {
        open()
        topBarButtons()[1].click()
        assertTrue(ComposeWindows.texts().toString(), app.getString(R.string.title_share_card) in ComposeWindows.texts())
    }

    @Test
    fun shareSavesTheCardOfTheTappedStyle() {
        val sinks = (1L..2L).map { id ->
            ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), it) }
        }
        // The cards render off the main thread; save does nothing until the one in front is there.
        fun save(n: Int) {
            await { (shadowOf(app.contentResolver).insertStatements.size >= n).also { if (!it) ComposeWindows.click("保存到相册") } }
            await { "已保存" in ComposeWindows.texts() }
        }
        open()
        topBarButtons()[1].click()
        save(1)
        ComposeWindows.nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && "小票" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.click()
        await { "小票" in ComposeWindows.texts() }
        assertTrue(ComposeWindows.texts().toString(), "小票" in ComposeWindows.texts() && "拍立得" !in ComposeWindows.texts())
        save(2)
        val (polaroid, receipt) = sinks.map { BitmapFactory.decodeByteArray(it.toByteArray(), 0, it.size()) }
        assertNotEquals(polaroid.width to polaroid.height, receipt.width to receipt.height)
    }
}
