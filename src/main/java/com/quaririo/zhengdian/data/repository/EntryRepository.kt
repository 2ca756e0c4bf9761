/*
 * Wraps the entry DAO and the photo file store so that callers get one entry point for reading
 * entries, writing them and managing their image files. Reads are passed through as DAO flows or
 * queries, and most writes are switched onto Dispatchers.IO. Local saves and deletes are followed
 * by a sweep that removes files no record references. Synced writes skip that sweep. Archive
 * export and import are delegated to a manager built on the same DAO and store, so archives see
 * the same data and files as the rest of the repository.
 */
package com.quaririo.zhengdian.data.repository

import android.content.ContentResolver
import android.net.Uri
import com.quaririo.zhengdian.data.archive.ArchiveExportResult
import com.quaririo.zhengdian.data.archive.ArchiveImportResult
import com.quaririo.zhengdian.data.archive.ArchiveV2Manager
import com.quaririo.zhengdian.data.archive.RoomArchiveDataStore
import com.quaririo.zhengdian.data.db.EntryDao
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.media.PhotoCompressor
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class EntryRepository(
    private val entryDao: EntryDao,
    val photoStore: PhotoFileStore,
) {
    /**
     * Built once per repository and sharing its entryDao and photoStore, so archive imports write
     * into the same tables and directory that the other methods read.
     */
    private val archiveManager = ArchiveV2Manager(
        RoomArchiveDataStore(entryDao),
        photoStore,
    )

    fun observeActiveEntries(): Flow<List<EntryWithPhotos>> = entryDao.observeActiveEntries()

    suspend fun getAllActiveEntries(): List<EntryWithPhotos> = entryDao.getAllActiveEntries()

    suspend fun getAllEntriesIncludingDeleted(): List<EntryWithPhotos> = withContext(Dispatchers.IO) {
        entryDao.getAllEntriesIncludingDeleted()
    }

    fun observeEntryById(id: String): Flow<EntryWithPhotos?> = entryDao.observeEntryById(id)

    suspend fun getEntryById(id: String): EntryWithPhotos? = withContext(Dispatchers.IO) {
        entryDao.getEntryById(id)
    }

    /**
     * The declared result is Any because the try expression yields the cleanup's removed-file
     * count on success, or Unit if cleanup throws. The saved entry stays committed either way.
     * CancellationException is rethrown so that coroutine cancellation is not swallowed.
     */
    suspend fun saveEntry(entry: EntryEntity, photos: List<PhotoEntity>): Any = withContext(Dispatchers.IO) {
        entryDao.saveEntryWithPhotos(entry, photos)
        // 清理不再被任何记录引用的外部文件，减少磁盘占用；失败不影响本次保存。
        try {
            cleanupOrphanPhotos()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Unit
        }
    }

    /**
     * Soft-deletes with the local clock and returns the number of files removed by the following
     * cleanup. Unlike saveEntry, a cleanup failure here propagates to the caller.
     */
    suspend fun deleteEntry(entryId: String): Int = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        entryDao.softDeleteEntry(entryId, now)
        cleanupOrphanPhotos()
    }

    /**
     * Writes the synced entry as given and runs no orphan cleanup, so files dropped by a synced
     * change remain until a later local save, delete or cleanup.
     */
    suspend fun applySyncedEntry(entry: EntryEntity, photos: List<PhotoEntity>): Unit = withContext(Dispatchers.IO) {
        entryDao.saveEntryWithPhotos(entry, photos)
    }

    suspend fun applySyncedDelete(entryId: String, deletedAtMs: Long): Unit = withContext(Dispatchers.IO) {
        entryDao.softDeleteEntry(entryId, deletedAtMs)
    }

    /**
     * Only the deletion time is passed in, so datetime and createdAt are filled with it;
     * updatedAt is kept as given.
     */
    suspend fun recordSyncedTombstone(entryId: String, updatedAtMs: Long, deletedAtMs: Long): Unit = withContext(Dispatchers.IO) {
        entryDao.insertTombstoneEntry(
            EntryEntity(
                id = entryId,
                datetime = deletedAtMs,
                createdAt = deletedAtMs,
                updatedAt = updatedAtMs,
                deletedAt = deletedAtMs,
            ),
        )
    }

    /**
     * Returns null when the stream cannot be opened, has no bytes, or any step throws; otherwise
     * the result of photoStore.saveBytes for the compressed bytes. The early returns sit inside
     * use, so the stream is closed first.
     */
    suspend fun importImageFromUri(contentResolver: ContentResolver, uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            contentResolver.openInputStream(uri).use { inputStream ->
                val bytes = inputStream?.readBytes() ?: return@withContext null
                if (bytes.isEmpty()) return@withContext null
                // 导入阶段就压缩
                val compressed = PhotoCompressor.compressPhoto(bytes)
                photoStore.saveBytes(compressed)
            }
        }.getOrNull()
    }

    suspend fun saveImageBytes(bytes: ByteArray, preferredExtension: String? = null): String = withContext(Dispatchers.IO) {
        photoStore.saveBytes(bytes, preferredExtension)
    }

    suspend fun exportArchive(outputStream: OutputStream): ArchiveExportResult = withContext(Dispatchers.IO) {
        archiveManager.exportToZip(outputStream)
    }

    suspend fun importArchive(inputStream: InputStream): ArchiveImportResult = withContext(Dispatchers.IO) {
        archiveManager.importFromZip(inputStream)
    }

    fun resolvePhotoFile(fileName: String?): File? = photoStore.resolveExistingFile(fileName)

    /**
     * 删除不再被任何记录引用的照片/原图/贴纸文件，返回删除数量。
     */
    suspend fun cleanupOrphanPhotos(): Int = withContext(Dispatchers.IO) {
        photoStore.cleanOrphanFiles(getAllReferencedFileNames())
    }

    /**
     * 仅删除给定候选集中当前不再被引用的文件，返回实际删除数量。
     */
    suspend fun deleteUnreferencedFiles(candidateFileNames: Set<String>): Int = withContext(Dispatchers.IO) {
        // With no candidates there is nothing to delete, so the referenced-name queries are
        // skipped.
        if (candidateFileNames.isEmpty()) return@withContext 0
        val referenced = getAllReferencedFileNames()
        var removed = 0
        for (name in candidateFileNames) {
            // deleteFile runs only for unreferenced names because of short-circuit evaluation, and
            // a name counts only when deleteFile reports true.
            if (name !in referenced && photoStore.deleteFile(name)) removed++
        }
        removed
    }

    /**
     * Merges photo, original-photo and sticker file names into one set, so a name used in several
     * columns appears once. The queries run on every call, so the set reflects the database at
     * cleanup time.
     */
    private suspend fun getAllReferencedFileNames(): Set<String> {
        val referenced = mutableSetOf<String>()
        referenced += entryDao.getAllPhotoFiles()
        referenced += entryDao.getAllOriginalPhotoFiles()
        referenced += entryDao.getAllStickerFiles()
        return referenced
    }
}
