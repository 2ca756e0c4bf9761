/*
 * Tests the repository's archive export and import against the real Room database and a photo
 * store in filesDir/photos. Running with a plain Application keeps the app's own application class
 * out of these tests. The database is cleared when the test class is created, so each test starts
 * empty. One test exports, wipes the rows and files, imports, and compares fields and bytes. The
 * other hands in zips built by hand that import must refuse.
 */
package com.quaririo.zhengdian.data.archive

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.db.ZhengdianDatabase
import com.quaririo.zhengdian.data.repository.EntryRepository
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Archive export and import through the repository, and the archives it refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArchiveRoundTripTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * clearAllTables runs on Dispatchers.IO because Room refuses to run it on the main thread.
     */
    private val database = ZhengdianDatabase.getInstance(app).apply { runBlocking(Dispatchers.IO) { clearAllTables() } }
    private val photosDir = File(app.filesDir, "photos")
    private val repository = EntryRepository(database.entryDao(), PhotoFileStore(photosDir))

    /**
     * Builds an in-memory zip with one entry per pair: the first part is the entry name, the
     * second is its text as UTF-8 bytes.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zos ->
                for ((name, text) in files) {
                    zos.putNextEntry(ZipEntry(name))
                    zos.write(text.toByteArray())
                    zos.closeEntry()
                }
            }
        }.toByteArray()

    @Test
    fun exportedEntriesAndFilesComeBackInAnEmptyStore() = runBlocking {
        // Two stored files, the photo and the pickup sticker, which is why the export below counts
        // photoFileCount = 2 for one entry.
        val photo = repository.saveImageBytes(byteArrayOf(7, 7, 7), "png")
        val sticker = repository.saveImageBytes(byteArrayOf(9), "png")
        repository.saveEntry(
            EntryEntity(
                id = "e1", datetime = 1_700_000_000_000, createdAt = 1_700_000_000_000, updatedAt = 1_700_000_000_500,
                title = "生椰拿铁", store = "楼下咖啡", pickupCode = "A123", pickupBrand = "luckin", pickupStickerFile = sticker,
            ),
            listOf(PhotoEntity(id = "p1", entryId = "e1", fileName = photo, category = "drink", isCutout = true)),
        )
        val archive = ByteArrayOutputStream()
        assertEquals(ArchiveExportResult(entryCount = 1, photoFileCount = 2), repository.exportArchive(archive))

        // Both the rows and the photo files are wiped, so the import has to restore both from the
        // archive alone.
        withContext(Dispatchers.IO) { database.clearAllTables() }
        photosDir.deleteRecursively()
        val result = repository.importArchive(ByteArrayInputStream(archive.toByteArray()))
        assertEquals(ArchiveImportResult(importedCount = 1, skippedDuplicateCount = 0), result)

        val back = repository.getEntryById("e1")!!
        assertEquals("生椰拿铁", back.entry.title)
        assertEquals("A123", back.entry.pickupCode)
        // updatedAt comes back unchanged, not reset to the time of the import.
        assertEquals(1_700_000_000_500, back.entry.updatedAt)
        val backPhoto = back.photos.single()
        assertEquals("drink", backPhoto.category)
        assertArrayEquals(byteArrayOf(7, 7, 7), repository.resolvePhotoFile(backPhoto.fileName)!!.readBytes())
        assertArrayEquals(byteArrayOf(9), repository.resolvePhotoFile(back.entry.pickupStickerFile)!!.readBytes())

        // A second import of the same archive skips the entry it already holds.
        assertEquals(1, repository.importArchive(ByteArrayInputStream(archive.toByteArray())).skippedDuplicateCount)
    }

    @Test
    fun malformedArchivesAndEscapingPathsAreRefused() {
        // assertThrows takes a plain, non-suspending block, so each import runs in its own inner
        // runBlocking.
        runBlocking {
            // Three refusals: a zip without archive.json, an archive.json holding only a
            // schemaVersion, and an entry name that climbs out with "../", which raises
            // ZipSlipException.
            assertThrows(ArchiveFormatException::class.java) {
                runBlocking { repository.importArchive(ByteArrayInputStream(zip("notes.txt" to "hi"))) }
            }
            assertThrows(ArchiveFormatException::class.java) {
                runBlocking { repository.importArchive(ByteArrayInputStream(zip("archive.json" to "{\"schemaVersion\":1}"))) }
            }
            assertThrows(ZipSlipException::class.java) {
                runBlocking { repository.importArchive(ByteArrayInputStream(zip("../evil.png" to "x"))) }
            }
        }
    }
}
