/*
 * Runs EntryRepository against the app's Room database and a PhotoFileStore under files/photos,
 * following one entry through save, edit and delete. Photo bytes are saved first, and the returned
 * file names are then referenced by PhotoEntity rows. Files that no saved row refers to are
 * removed. Deletion is soft: the entry leaves the active flow but remains as a tombstone with
 * deletedAt set.
 */
package com.quaririo.zhengdian.data.repository

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.db.ZhengdianDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Entries and their photo files through the repository, as the application wires it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EntryRepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var repository: EntryRepository

    @Before
    fun setUp() {
        val database = ZhengdianDatabase.getInstance(app)
        // The tables are cleared on the IO dispatcher before each test, because Room does not
        // allow clearAllTables on the main thread.
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
        repository = EntryRepository(database.entryDao(), PhotoFileStore(File(app.filesDir, "photos")))
    }

    /**
     * Every call uses the id e1, so saving again updates the same entry rather than adding a new
     * one.
     */
    private fun entry(title: String, updatedAt: Long) =
        EntryEntity(id = "e1", datetime = 1_700_000_000_000, createdAt = 1_700_000_000_000, updatedAt = updatedAt, title = title, city = "杭州")

    @Test
    fun saveEditAndSoftDeleteKeepsATombstone() = runBlocking {
        val first = repository.saveImageBytes(byteArrayOf(1, 2, 3), "jpg")
        val second = repository.saveImageBytes(byteArrayOf(4, 5, 6), "jpg")
        // The photos are listed out of order: p1 has order 0 but comes second in the list.
        val photos = listOf(
            PhotoEntity(id = "p2", entryId = "e1", fileName = second, order = 1),
            PhotoEntity(id = "p1", entryId = "e1", fileName = first, order = 0, category = "drink"),
        )
        repository.saveEntry(entry("拿铁", 1), photos)

        val saved = repository.observeActiveEntries().first().single()
        assertEquals("拿铁", saved.entry.title)
        // sortedPhotos orders the photos by their order field, which puts p1 first.
        assertEquals(listOf("p1", "p2"), saved.sortedPhotos.map { it.id })
        assertNotNull(repository.resolvePhotoFile(first))

        // Editing drops the second photo; its file is no longer referenced and is cleaned up.
        repository.saveEntry(entry("燕麦拿铁", 2), photos.filter { it.id == "p1" })
        val edited = repository.getEntryById("e1")!!
        assertEquals("燕麦拿铁", edited.entry.title)
        assertEquals(listOf("p1"), edited.photos.map { it.id })
        // The dropped photo's file is gone, so resolving its name gives null.
        assertNull(repository.resolvePhotoFile(second))

        repository.deleteEntry("e1")
        assertTrue(repository.observeActiveEntries().first().isEmpty())
        val tombstone = repository.getAllEntriesIncludingDeleted().single()
        assertNotNull(tombstone.entry.deletedAt)
        // Deletion sets deletedAt and updatedAt to the same time.
        assertEquals(tombstone.entry.deletedAt, tombstone.entry.updatedAt)
        // Deleting the entry also removes the file of the photo it still held.
        assertNull(repository.resolvePhotoFile(first))
    }
}
