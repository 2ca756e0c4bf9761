/*
 * Storage contract behind archive export and import: load all entries with their photos, list
 * existing entry ids, and save imported entries.
 */
package com.quaririo.zhengdian.data.archive

import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity

interface ArchiveDataStore {
    suspend fun loadAllEntriesForExport(): List<EntryWithPhotos>
    suspend fun getExistingEntryIds(): Set<String>
    suspend fun saveImportedEntry(entry: EntryEntity, photos: List<PhotoEntity>)
}
