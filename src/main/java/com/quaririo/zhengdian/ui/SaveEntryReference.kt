package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.repository.EntryRepository

/**
 * Adapts [EntryRepository.saveEntry] to the function type
 * suspend (EntryEntity, List<PhotoEntity>) -> Unit used by saveAndEvaluate.
 */
internal class SaveEntryReference(private val receiver: EntryRepository) : suspend (EntryEntity, List<PhotoEntity>) -> Unit {
    /**
     * Forwards both arguments unchanged; any exception thrown by saveEntry reaches the caller.
     */
    override suspend fun invoke(entry: EntryEntity, photos: List<PhotoEntity>) {
        receiver.saveEntry(entry, photos)
    }
}
