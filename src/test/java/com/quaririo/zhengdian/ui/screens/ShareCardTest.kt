package com.quaririo.zhengdian.ui.screens

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.map.ShareLocationQr
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.ZoneId
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Share cards: each style rendered from a two-photo entry, the QR on the card, save and share. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareCardTest {
    /**
     * State written here (the snackbar's) is announced on Compose's main dispatcher once a page has been
     * hosted in this process: the looper runs it before the test ends, or the next test drops it and
     * that dispatcher waits for ever.
     */
    @After
    fun releaseFrameClock() {
        ComposeWindows.idle()
        ComposeWindows.release()
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    /** A photo with a gradient, so every crop of it has content. */
    private fun photo(from: Int, to: Int): Bitmap {
        val w = 400
        val pixels = IntArray(w * 300) { i ->
            val t = (i % w).toFloat() / w
            Color.rgb(
                (Color.red(from) * (1 - t) + Color.red(to) * t).toInt(),
                (Color.green(from) * (1 - t) + Color.green(to) * t).toInt(),
                (Color.blue(from) * (1 - t) + Color.blue(to) * t).toInt(),
            )
        }
        return Bitmap.createBitmap(pixels, w, 300, Bitmap.Config.ARGB_8888)
    }

    private fun request(
        style: ShareCardStyle,
        layout: ShareCardLayout = ShareCardLayout.GRID,
        theme: ShareCardTheme = ShareCardTheme.DAY,
        qrMode: ShareQrMode = ShareQrMode.NONE,
        locationQrUrl: String? = null,
        sticker: Bitmap? = null,
    ) = ShareCardRenderRequest(
        style = style,
        theme = theme,
        layout = layout,
        title = "桂花拿铁",
        place = "城南小店 · 杭州",
        note = "少冰，半糖",
        pickupCode = "A127",
        pickupSpec = "大杯",
        isDrinkEntry = true,
        epochMillis = 1_750_000_000_000L,
        photos = listOf(
            ShareCardPhotoItem(photo(Color.RED, Color.YELLOW), isCutout = false),
            ShareCardPhotoItem(photo(Color.BLUE, Color.GREEN), isCutout = false),
        ),
        cupStickerBitmap = sticker,
        showSticker = sticker != null,
        showNote = true,
        qrMode = qrMode,
        locationQrUrl = locationQrUrl,
        fontStyle = FontStylePreference.SYSTEM,
        seed = 29_166_666,
        locale = Locale.SIMPLIFIED_CHINESE,
        zoneId = ZoneId.of("Asia/Shanghai"),
    )

    private fun distinctColors(bitmap: Bitmap): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.toHashSet().size
    }

    private fun decodeQr(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(source)),
            mapOf(DecodeHintType.TRY_HARDER to true),
        ).text
    }

    @Test
    fun everyStyleAndLayoutRendersTheTwoPhotoEntryAtItsMeasuredSize() {
        // The entry's two photos go through the files the sheet decodes them from.
        val files = listOf(photo(Color.RED, Color.YELLOW), photo(Color.BLUE, Color.GREEN)).mapIndexed { i, bmp ->
            File(app.filesDir, "p$i.png").apply {
                writeBytes(ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
            }
        }
        val photos = files.map { ShareCardPhotoItem(decodeUprightSampledBitmap(it, 1_200)!!, isCutout = false) }
        val entry = EntryWithPhotos(
            EntryEntity(
                id = "e1", datetime = 1_750_000_000_000L, createdAt = 0L, updatedAt = 0L, title = "桂花拿铁",
                note = "少冰，半糖", pickupCode = "A127", pickupSpec = "大杯",
            ),
            files.mapIndexed { i, f -> PhotoEntity(id = "p$i", entryId = "e1", fileName = f.name, order = i) },
        )
        val layout = mutableStateOf(ShareCardLayout.GRID)
        val theme = mutableStateOf(ShareCardTheme.DAY)
        for (style in ShareCardStyle.entries) {
            val renderer = ShareCardOutputRenderer(
                app, style, entry.entry.title, "城南小店 · 杭州", entry, true, photos, ShareQrMode.NONE, null,
                FontStylePreference.SYSTEM, Locale.SIMPLIFIED_CHINESE, theme, layout,
                mutableStateOf(photo(Color.WHITE, Color.MAGENTA)), mutableStateOf(true), mutableStateOf(true),
            )
            for (l in ShareCardLayout.entries) for (t in ShareCardTheme.entries) {
                layout.value = l
                theme.value = t
                val out = renderer.render()
                val what = "$style/$l/$t"
                assertEquals(what, ShareCardTemplatesRenderer.DESIGN_WIDTH_PT, out.widthPt, 0.01f)
                assertEquals(what, (out.widthPt * ShareCardTemplatesRenderer.EXPORT_SCALE).roundToInt(), out.bitmap.width)
                assertEquals(what, ceil(out.heightPt * ShareCardTemplatesRenderer.EXPORT_SCALE).toInt(), out.bitmap.height)
                assertTrue(what, out.heightPt > 200f)
                assertTrue("$what is blank", distinctColors(out.bitmap) > 500)
                // Only the ticket reports where its side notches sit.
                assertEquals(what, style == ShareCardStyle.TICKET, out.ticketNotchYRatio != null)
            }
        }
    }

    @Test
    fun qrOnTheCardDecodesToTheUrlOfItsMode() {
        val url = ShareLocationQr.buildAmapMarkerUrl(30.25, 120.16, "城南小店", "桂花拿铁")!!
        for (style in ShareCardStyle.entries) {
            val location = ShareCardTemplatesRenderer.render(
                app, request(style, qrMode = ShareQrMode.LOCATION, locationQrUrl = url, theme = ShareCardTheme.NIGHT),
            )
            assertEquals("$style", url, decodeQr(location.bitmap))
        }
        val appCard = ShareCardTemplatesRenderer.render(app, request(ShareCardStyle.CLASSIC, qrMode = ShareQrMode.APP))
        assertEquals("https://app.example", decodeQr(appCard.bitmap))
        // A location mode without a URL and NONE both leave the QR off: the card is shorter.
        val none = ShareCardTemplatesRenderer.render(app, request(ShareCardStyle.CLASSIC))
        val noUrl = ShareCardTemplatesRenderer.render(app, request(ShareCardStyle.CLASSIC, qrMode = ShareQrMode.LOCATION))
        assertEquals(none.heightPt, noUrl.heightPt, 0.01f)
        assertTrue(appCard.heightPt >= none.heightPt)
    }

    @Test
    fun saveWritesThePngIntoMediaStore() {
        val card = ShareCardTemplatesRenderer.render(app, request(ShareCardStyle.POLAROID)).bitmap
        val resolver = shadowOf(app.contentResolver)
        // With no media provider, the host's resolver numbers inserted rows from 1.
        val sink = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), sink)

        val saving = mutableStateOf(false)
        val saved = mutableStateOf(false)
        val host = SnackbarHostState()
        runBlocking {
            val save = launch { saveCardAndNotify(host, "已保存", "保存失败", saving, app, card, saved) }
            // The snackbar stays up until it is dismissed; nothing hosts it here.
            while (host.currentSnackbarData == null) delay(10)
            assertEquals("已保存", host.currentSnackbarData!!.visuals.message)
            host.currentSnackbarData!!.dismiss()
            save.join()
        }
        assertTrue(saved.value)
        assertFalse(saving.value)
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        val png = sink.toByteArray()
        assertEquals(0x89.toByte(), png[0])
        assertEquals("PNG", String(png, 1, 3))
        val back = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(card.width, back.width)
        assertEquals(card.height, back.height)
    }

    @Test
    fun shareHandsTheCardToTheSystemChooser() {
        val card = ShareCardTemplatesRenderer.render(app, request(ShareCardStyle.RECEIPT)).bitmap
        val sharing = mutableStateOf(false)
        runBlocking {
            shareCardAndChooser("分享失败", "分享到", card, SnackbarHostState(), "桂花拿铁", sharing, app)
        }
        assertFalse(sharing.value)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.quaririo.zhengdian.updates/share/zhengdian_card.png", uri.toString())
        val file = File(app.cacheDir, "share/zhengdian_card.png")
        val back = decodeUprightSampledBitmap(file, 4_000)!!
        assertEquals(card.width, back.width)
    }

    @Test
    fun sheetRendersTheEntrysCardsAndSavesTheOneInFront() {
        val files = listOf(photo(Color.RED, Color.YELLOW), photo(Color.BLUE, Color.GREEN)).mapIndexed { i, bmp ->
            File(app.filesDir, "s$i.png").apply {
                writeBytes(ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
            }
        }
        val entry = EntryWithPhotos(
            EntryEntity(id = "e2", datetime = 1_750_000_000_000L, createdAt = 0L, updatedAt = 0L, title = "桂花拿铁", store = "城南小店"),
            files.mapIndexed { i, f -> PhotoEntity(id = "s$i", entryId = "e2", fileName = f.name, order = i) },
        )
        val sink = ByteArrayOutputStream()
        val resolver = shadowOf(app.contentResolver)
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), sink)
        ComposeWindows.host {
            ZhengdianTheme(fontStyle = FontStylePreference.SYSTEM) {
                ShareCardSheet(entry, 0, { File(app.filesDir, it) }, {})
            }
        }
        assertTrue(ComposeWindows.texts().toString(), "分享卡片" in ComposeWindows.texts())
        // The cards render off the main thread; save does nothing until the one in front is there.
        repeat(20) {
            if (resolver.insertStatements.isEmpty()) {
                ComposeWindows.click("保存到相册")
                repeat(15) { if (resolver.insertStatements.isEmpty()) { Thread.sleep(200); ComposeWindows.idle() } }
            }
        }
        assertEquals(1, resolver.insertStatements.size)
        // The PNG is written on the IO dispatcher; the button turns to "saved" afterwards.
        repeat(20) { if ("已保存" !in ComposeWindows.texts()) { Thread.sleep(100); ComposeWindows.idle() } }
        assertTrue(ComposeWindows.texts().toString(), "已保存" in ComposeWindows.texts())
        val card = BitmapFactory.decodeByteArray(sink.toByteArray(), 0, sink.size())
        assertEquals(996, card.width)
    }
}
