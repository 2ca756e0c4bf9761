/*
 * Renders collection posters under Robolectric's native graphics from three drinks whose photos
 * and cup stickers are gradient PNGs written to the app's files directory, then checks sizes and
 * colour counts. One test feeds every template of every scene through renderOutput twice, once
 * with pre-decoded images in its caches and once with empty caches, and requires the images to add
 * colours. Another hosts CollectionPosterShareSheet, clicks save until the shadow content resolver
 * records one MediaStore insert, and then clicks share and reads the chooser's FileProvider URI. A
 * third checks how buildTopDishes merges a photo's dish with a later meal of the same name. After
 * each test the Compose windows are released and FileProvider's static root cache is emptied.
 */
package com.quaririo.zhengdian.ui.screens

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.CollectionPosterLogic
import com.quaririo.zhengdian.domain.CollectionPosterScene
import com.quaririo.zhengdian.domain.CollectionPosterTemplate
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Collection posters of three saved entries: every template of every scene, and the sheet's save. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollectionPosterTest {
    /**
     * Runs after every test: frees the shared Compose host first, then drops FileProvider's cached
     * roots so the next test resolves paths against its own cache directory.
     */
    @After
    fun releaseFrameClock() {
        ComposeWindows.release()
        forgetFileProviderRoots()
    }

    /** FileProvider keeps each authority's roots in a static cache, while each test has its own cache dir. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Zone and month are fixed, so which month the entries fall in does not depend on the host
     * clock or its time zone.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.of("Asia/Shanghai")
    /**
     * 1_750_000_000_000 ms is the evening of 15 June 2025 in Shanghai, and the entries add at most
     * two days, so all three fall in this month.
     */
    private val month = YearMonth.of(2025, 6)

    /**
     * Writes a 300 x 240 horizontal gradient PNG and returns only the bare name, which is what the
     * entries store and what File(app.filesDir, name) resolves later. Column x gets t = x / 300,
     * so column 0 is exactly from, column 150 is the midpoint, and column 299 is just short of to.
     * The many shades are what the distinct-colour assertion counts on.
     */
    private fun png(name: String, from: Int, to: Int): String {
        val w = 300
        val pixels = IntArray(w * 240) { i ->
            val t = (i % w).toFloat() / w
            Color.rgb(
                (Color.red(from) * (1 - t) + Color.red(to) * t).toInt(),
                (Color.green(from) * (1 - t) + Color.green(to) * t).toInt(),
                (Color.blue(from) * (1 - t) + Color.blue(to) * t).toInt(),
            )
        }
        // The pixel array is row-major with a stride of w, so every row repeats the same
        // left-to-right gradient.
        val bmp = Bitmap.createBitmap(pixels, w, 240, Bitmap.Config.ARGB_8888)
        File(app.filesDir, name).writeBytes(
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(),
        )
        return name
    }

    /** Three saved drinks at one store in June 2025, each with a photo and a cup sticker. */
    private fun entries(): List<EntryWithPhotos> {
        // Each sticker uses its pair reversed (to, from), so an entry's sticker and photo never
        // match pixel for pixel.
        val colors = listOf(Color.RED to Color.YELLOW, Color.BLUE to Color.GREEN, Color.MAGENTA to Color.CYAN)
        return colors.mapIndexed { i, (from, to) ->
            val id = "m$i"
            // Entry i is dated i days after the base instant, using 86_400_000 ms per day.
            EntryWithPhotos(
                EntryEntity(
                    id = id,
                    datetime = 1_750_000_000_000L + i * 86_400_000L,
                    createdAt = 0L,
                    updatedAt = 0L,
                    title = listOf("桂花拿铁", "生椰拿铁", "抹茶")[i],
                    store = "城南小店",
                    city = "杭州",
                    note = "少冰",
                    pickupCode = "A12$i",
                    pickupBrand = "luckin",
                    pickupStickerFile = png("k$i.png", to, from),
                ),
                listOf(PhotoEntity(id = "p$i", entryId = id, fileName = png("p$i.png", from, to))),
            )
        }
    }

    /**
     * Counts unique ARGB values over the whole bitmap. A flat poster scores low, and every drawn
     * gradient raises the count.
     */
    private fun distinctColors(bitmap: Bitmap): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.toHashSet().size
    }

    /** A later meal without photos under a dish's name counts, and the dish keeps its photo's meal. */
    @Test
    fun aDishKeepsThePhotosMealWhenALaterMealWithoutPhotosHasItsName() {
        // Entry a is a meal titled 午饭 whose only photo is named 生煎. Entry b is a later meal titled
        // 生煎 with no photos.
        val withPhoto = EntryWithPhotos(
            EntryEntity(id = "a", datetime = 1L, createdAt = 0L, updatedAt = 0L, title = "午饭"),
            listOf(PhotoEntity(id = "p", entryId = "a", fileName = "p.png", name = "生煎")),
        )
        val without = EntryWithPhotos(EntryEntity(id = "b", datetime = 2L, createdAt = 0L, updatedAt = 0L, title = "生煎"), emptyList())
        // single() fails if the two meals come back as separate dishes. 这一餐 is passed as the
        // fallback meal title.
        val dish = CollectionPosterTemplatesRenderer.buildTopDishes(listOf(withPhoto, without), "这一餐").single()
        assertEquals(2, dish.count)
        assertEquals("p", dish.photoId)
        assertEquals("a", dish.entry.entry.id)
    }

    @Test
    fun everyTemplateOfEachSceneRendersTheThreeEntries() {
        // The photo and sticker of each entry are decoded once and keyed by entry id. renderOutput
        // reads these keys from its caches, so a render that gets these maps has images, and one
        // that gets empty maps has none.
        val entries = entries()
        val dishes = HashMap<String, CollectionPosterDecodedPhoto>()
        val stickers = HashMap<String, PosterImage>()
        entries.forEach { e ->
            val photo = CollectionPosterDecodedPhoto(
                PosterImage.fromBitmap(BitmapFactory.decodeFile(File(app.filesDir, e.photos[0].fileName!!).path)),
                isCutout = false,
            )
            dishes[e.entry.id] = photo
            stickers[e.entry.id] = PosterImage.fromBitmap(BitmapFactory.decodeFile(File(app.filesDir, e.entry.pickupStickerFile!!).path))
        }
        val strings = CollectionPosterStrings.fromContext(app)
        val snapshots = entries.map {
            // One snapshot per entry with its id, time, pickup code, store, title and brand, for
            // cupWallStats below.
            CollectionPosterLogic.CupSnapshot(it.entry.id, it.entry.datetime, it.entry.pickupCode!!, it.entry.store, it.entry.title, it.entry.pickupBrand, true)
        }
        // A single QR image is shared by every render, so it adds the same colours to both the
        // image render and the bare render.
        val qr = CollectionPosterTemplatesRenderer.renderQrPosterImage(ShareQrMode.APP, null, ShareCardTheme.DAY)
        // Only the scene, the template and the two image maps vary between calls. Each call wraps
        // them in new ConcurrentHashMaps, so one render's cache entries never leak into the next,
        // and the per-photo cache always starts empty.
        fun render(
            scene: CollectionPosterScene,
            template: CollectionPosterTemplate,
            photos: Map<String, CollectionPosterDecodedPhoto>,
            cupStickers: Map<String, PosterImage>,
        ) = renderOutput(
            context = app,
            scene = scene,
            template = template,
            qrMode = ShareQrMode.APP,
            qrImage = qr,
            decodedDishCache = ConcurrentHashMap(photos),
            decodedDishByPhotoCache = ConcurrentHashMap(),
            decodedCupSticker = ConcurrentHashMap(cupStickers),
            weekStart = WeekStartPreference.MONDAY,
            strings = strings,
            locale = Locale.SIMPLIFIED_CHINESE,
            zoneId = zone,
            monthlyPayload = CollectionPosterMonthlyPayload(month, entries, entries, 1, 1, "杭州", entries.associate { it.entry.id to "杭州" }),
            cupPayload = CollectionPosterCupPayload(
                entries,
                null,
                CollectionPosterLogic.cupWallStats(snapshots, null, 6, 2),
                entries.associateBy { it.entry.id },
            ),
            storePayload = CollectionPosterStorePayload(
                "城南小店",
                "杭州",
                entries,
                CollectionPosterTemplatesRenderer.buildTopDishes(entries, strings.fallbackMealTitle),
                "少冰",
            ),
            fontStyle = FontStylePreference.SYSTEM,
            theme = ShareCardTheme.DAY,
            showCupStickers = true,
            cupStyle = CupStickerVisualStyle.RAW_STICKER,
        )
        // Builds one (template, colours with images, colours without) triple per template of every
        // scene. The triples serve as the failure message below.
        val report = CollectionPosterScene.entries.flatMap { it.getTemplates() }.map { template ->
            val out = render(template.scene, template, dishes, stickers)
            assertEquals(template, out.template)
            assertEquals("$template", 1020, out.bitmap.width)
            // Height is heightPt at three pixels per point, rounded up, for example 600.2 pt gives
            // 1801 px.
            assertEquals("$template", ceil(out.heightPt * 3f).toInt(), out.bitmap.height)
            // The same poster without decoded photos and stickers: the entries' images must add colours.
            val bare = render(template.scene, template, emptyMap(), emptyMap())
            Triple(template, distinctColors(out.bitmap), distinctColors(bare.bitmap))
        }
        // Each template's images must add more than 200 distinct colours over its bare render,
        // which shows that every layout actually draws the entries' photos or stickers.
        assertTrue(report.toString(), report.all { (_, withImages, bare) -> withImages > bare + 200 })
    }

    /** In the host's plain graphics mode, like the other screens' tests, whose sandbox this sheet then shares. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun sheetRendersTheMonthsPosterSavesItToTheGalleryAndSharesIt() {
        val entries = entries()
        // The shadow resolver records inserts and returns registered streams for the URIs it
        // opens.
        val resolver = shadowOf(app.contentResolver)
        val sink = ByteArrayOutputStream()
        // Bytes written to the image row with id 1 are collected in sink, so the saved PNG can be
        // decoded afterwards.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), sink)
        // Holds the sheet on screen until the test sets it false at the end.
        val open = mutableStateOf(true)
        // The returned activity is the one whose started intents are read when sharing.
        val activity = ComposeWindows.host {
            ZhengdianTheme(fontStyle = FontStylePreference.SYSTEM) {
                if (open.value) {
                    CollectionPosterShareSheet(
                        target = CollectionPosterTarget.Monthly(entries, month),
                        resolvePhoto = { File(app.filesDir, it) },
                        onDismiss = { open.value = false },
                    )
                }
            }
        }
        assertTrue(ComposeWindows.texts().toString(), "分享月度海报" in ComposeWindows.texts())
        // Posters render off the main thread; save does nothing until the one in front is there.
        repeat(20) {
            if (resolver.insertStatements.isEmpty()) {
                ComposeWindows.click("保存")
                repeat(15) { if (resolver.insertStatements.isEmpty()) { Thread.sleep(200); ComposeWindows.idle() } }
            }
        }
        // Exactly one insert is allowed, even though save may have been clicked several times.
        val insert = resolver.insertStatements.single()
        assertTrue(insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("monthlySpecimen-"))
        // Waits up to about 2 s for the saved message.
        repeat(20) { if ("已保存到相册" !in ComposeWindows.texts()) { Thread.sleep(100); ComposeWindows.idle() } }
        assertTrue(ComposeWindows.texts().toString(), "已保存到相册" in ComposeWindows.texts())
        val poster = BitmapFactory.decodeByteArray(sink.toByteArray(), 0, sink.size())
        assertEquals(1020, poster.width)

        // Cleared again before sharing, so FileProvider builds its roots against this test's cache
        // directory.
        forgetFileProviderRoots()
        ComposeWindows.click("分享")
        var chooser: Intent? = null
        // Polls up to 30 times at 100 ms for the activity the share click starts.
        repeat(30) { if (chooser == null) { Thread.sleep(100); ComposeWindows.idle(); chooser = shadowOf(activity).nextStartedActivity } }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The share/ path under this authority maps to cacheDir/share/, and the next line decodes
        // the file there.
        assertEquals("content://com.quaririo.zhengdian.updates/share/monthlySpecimen.png", uri.toString())
        assertEquals(1020, BitmapFactory.decodeFile(File(app.cacheDir, "share/monthlySpecimen.png").path).width)
        // Closing the sheet takes its dialog window away; later tests read every window there is.
        open.value = false
        ComposeWindows.idle()
    }
}
