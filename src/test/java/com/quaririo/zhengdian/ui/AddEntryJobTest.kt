/*
 * Runs the add flow end to end through ZhengdianViewModel under Robolectric with native graphics.
 * Two cache JPEGs open an add session, and only the first is tagged with an EXIF time and GPS
 * position. The test waits until both imports are Ready and the EXIF summary is in, saves an entry
 * from those values, dismisses the session, then edits the entry. The view model's work lands
 * asynchronously, so every check goes through await, which pumps the main looper between probes.
 */
package com.quaririo.zhengdian.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.PhotoEntity
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The add job through the view model: photos in, EXIF read, entry saved, then edited. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddEntryJobTest {
    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication

    /**
     * Polls for up to 20 s and idles the main looper before each try, so posted work and state
     * updates land. It returns the first non-null value and throws AssertionError when time runs
     * out.
     */
    private fun <T : Any> await(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * A 32x24 solid-colour JPEG at quality 90 in the cache dir; the two calls pass different
     * colours.
     */
    private fun jpeg(name: String, color: Int): File {
        val file = File(app.cacheDir, name)
        val bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    @Test
    fun twoPhotosOpenASessionWithTheirExifAndSaveThenEditTheEntry() {
        val first = jpeg("first.jpg", Color.RED)
        ExifInterface(first.path).apply {
            // EXIF date-times carry no zone, which is why the expected millis below are computed
            // in the JVM's default zone.
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2025:05:04 12:30:00")
            setLatLong(31.2304, 121.4737)
            saveAttributes()
        }
        val second = jpeg("second.jpg", Color.BLUE)
        val viewModel = ZhengdianViewModel(app)

        viewModel.openAddSheet(listOf(Uri.fromFile(first), Uri.fromFile(second)))
        val session = await { viewModel.activeAddSession.value }
        assertEquals(false, session.compact.value)
        val progress = await {
            // Waits for two separate conditions together: every file is Ready, and exif is
            // non-null.
            session.progress.value.takeIf { p -> p.files.values.all { it is AddPhotoImport.Ready } && p.exif != null }
        }
        val exif = progress.exif!!
        val taken = LocalDateTime.of(2025, 5, 4, 12, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(taken, exif.takenAtMillis)
        assertEquals(31.2304, exif.latitude!!, 1e-4)
        assertEquals(121.4737, exif.longitude!!, 1e-4)
        // Imported file names in source order, each read from its Ready state; every one must
        // resolve to an existing file.
        val files = session.sources.map { (progress.files.getValue(it.id) as AddPhotoImport.Ready).fileName }
        files.forEach { assertTrue(viewModel.resolvePhotoFile(it)!!.isFile) }

        val entry = EntryEntity(
            id = "e1", datetime = exif.takenAtMillis!!, createdAt = 1L, updatedAt = 1L,
            title = "生煎", store = "小杨生煎", latitude = exif.latitude, longitude = exif.longitude,
        )
        val photos = files.mapIndexed { i, name -> PhotoEntity(id = "p$i", entryId = "e1", fileName = name, order = i) }
        // The session is dismissed right after saving. The entry must still be written, and
        // afterwards the session must be null.
        viewModel.saveEntry(entry, photos, highlightOnSaved = true)
        viewModel.dismissAddSession()
        // getEntry is suspend, so the probe blocks on it; it yields null until the save has
        // landed.
        val saved = await { runBlocking { viewModel.getEntry("e1") } }
        assertEquals("小杨生煎", saved.entry.store)
        assertEquals(files, saved.photos.sortedBy { it.order }.map { it.fileName })
        assertNotNull(await { viewModel.postSaveToast.value })
        assertNull(viewModel.activeAddSession.value)

        // An edit of the same id with an empty title, a later updatedAt and only the first photo.
        viewModel.saveEntry(saved.entry.copy(title = "", updatedAt = 2L), saved.photos.take(1))
        // Waiting on updatedAt == 2 tells the edited row apart from the row saved above.
        val edited = await { runBlocking { viewModel.getEntry("e1") }?.takeIf { it.entry.updatedAt == 2L } }
        assertEquals(1, edited.photos.size)
        // With an empty title, displayTitle returns the fallback it is given.
        assertEquals("午饭", edited.entry.displayTitle("午饭"))
    }
}
