/*
 * Room access for entries and their photos. Entry reads skip rows with deletedAt set, come newest
 * first and are offered as a Flow or a one-shot call. Saving replaces an entry's photo rows as a
 * whole inside a transaction. Soft deletes and tombstones drop those photo rows. The file queries
 * list every stored file name.
 */
package com.quaririo.zhengdian.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface EntryDao {
    @Transaction
    @Query("SELECT * FROM entries WHERE deletedAt IS NULL ORDER BY timestamp DESC")
    fun observeActiveEntries(): Flow<List<EntryWithPhotos>>

    @Transaction
    @Query("SELECT * FROM entries WHERE deletedAt IS NULL ORDER BY timestamp DESC")
    suspend fun getAllActiveEntries(): List<EntryWithPhotos>

    @Transaction
    @Query("SELECT * FROM entries ORDER BY timestamp DESC")
    suspend fun getAllEntriesIncludingDeleted(): List<EntryWithPhotos>

    @Transaction
    @Query("SELECT * FROM entries WHERE id = :id")
    fun observeEntryById(id: String): Flow<EntryWithPhotos?>

    @Transaction
    @Query("SELECT * FROM entries WHERE id = :id")
    suspend fun getEntryById(id: String): EntryWithPhotos?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEntry(entry: EntryEntity)

    /**
     * REPLACE means a photo whose key already exists overwrites the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhotos(photos: List<PhotoEntity>)

    @Query("DELETE FROM photos WHERE entryId = :entryId")
    suspend fun deletePhotosForEntry(entryId: String)

    /**
     * deletedAt is written to updatedAt as well; the returned count is 0 when no entry has this
     * id.
     */
    @Query("UPDATE entries SET deletedAt = :deletedAt, updatedAt = :deletedAt WHERE id = :entryId")
    suspend fun markEntryDeleted(entryId: String, deletedAt: Long): Int

    @Query("DELETE FROM entries WHERE id = :entryId")
    suspend fun deleteEntryById(entryId: String)

    /**
     * No deletedAt filter here, but soft-deleted entries have already lost their photo rows.
     */
    @Query("SELECT photoFile FROM photos")
    suspend fun getAllPhotoFiles(): List<String>

    @Query("SELECT stickerFile FROM entry_stickers WHERE stickerFile IS NOT NULL")
    suspend fun getAllStickerFiles(): List<String>

    @Query("SELECT originalPhotoFile FROM photos WHERE originalPhotoFile IS NOT NULL")
    suspend fun getAllOriginalPhotoFiles(): List<String>

    @Query("SELECT id FROM entries")
    suspend fun getAllEntryIds(): List<String>

    /**
     * Afterwards the entry's photo rows are exactly the given list, so an empty list leaves the
     * entry with no photos.
     */
    @Transaction
    suspend fun saveEntryWithPhotos(entry: EntryEntity, photos: List<PhotoEntity>) {
        upsertEntry(entry)
        deletePhotosForEntry(entry.id)
        if (photos.isNotEmpty()) {
            insertPhotos(photos)
        }
    }

    @Transaction
    suspend fun insertTombstoneEntry(entry: EntryEntity) {
        deletePhotosForEntry(entry.id)
        upsertEntry(entry)
    }

    /**
     * For an unknown id both steps match nothing and the zero update count is dropped.
     */
    @Transaction
    suspend fun softDeleteEntry(entryId: String, deletedAt: Long) {
        deletePhotosForEntry(entryId)
        markEntryDeleted(entryId, deletedAt)
    }
}
