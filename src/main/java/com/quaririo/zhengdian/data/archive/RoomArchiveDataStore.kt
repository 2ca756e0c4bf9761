/*
 * Adapts an EntryDao to ArchiveDataStore, forwarding each export read and import write directly to
 * the DAO without holding any state of its own.
 */
package com.quaririo.zhengdian.data.archive

import com.quaririo.zhengdian.data.db.EntryDao
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity

/**
 * 基于 Room DAO 的 `ArchiveDataStore` 实现。
 *
 * @param dao Room 数据访问对象
 */
class RoomArchiveDataStore(
    private val dao: EntryDao,
) : ArchiveDataStore {

    override suspend fun loadAllEntriesForExport(): List<EntryWithPhotos> =
        dao.getAllActiveEntries()

    /**
     * The DAO's id list becomes a set, which collapses any repeated ids into one element.
     */
    override suspend fun getExistingEntryIds(): Set<String> =
        dao.getAllEntryIds().toSet()

    override suspend fun saveImportedEntry(entry: EntryEntity, photos: List<PhotoEntity>) {
        dao.saveEntryWithPhotos(entry, photos)
    }
}
