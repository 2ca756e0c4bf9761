/*
 * Launches decoding of photos into two shared concurrent caches: covers of the remaining entries
 * go in a cache keyed by entry id, and the other visible photos of the source pool go in one keyed
 * by photo id. Every decode runs in a child coroutine of coroutineScope, so the function returns
 * only after all launched decodes finish.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun decodeRemainingPhotos(
    remainingEntries: List<EntryWithPhotos>,
    decodedDishByEntry: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    sourcePoolEntries: List<EntryWithPhotos>,
    decodedDishByPhoto: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    decodeSemaphore: Semaphore,
    resolvePhoto: (String) -> File?,
    phase2Added: AtomicBoolean,
) = coroutineScope {
    // 处理 remainingEntries
    for (item in remainingEntries) {
        val cover = item.coverPhoto
        val shouldDecode = cover?.fileName != null
        // Entries whose cover is already cached are skipped, so no cover is decoded twice across
        // calls.
        if (shouldDecode && !decodedDishByEntry.containsKey(item.entry.id)) {
            launch {
                decodeCoverPhoto(
                    decodeSemaphore,
                    resolvePhoto,
                    cover,
                    decodedDishByEntry,
                    item,
                    decodedDishByPhoto,
                    phase2Added,
                )
            }
        }
    }
    // 处理 sourcePoolEntries
    sourcePoolEntries.forEach { item ->
        val coverId = item.coverPhoto?.id
        item.visiblePhotos.forEach { photo ->
            when {
                // The cover photo reuses the decoded cover from the entry cache instead of
                // decoding it again; if that cover is not cached yet, nothing is stored for it.
                photo.id == coverId -> {
                    decodedDishByEntry[item.entry.id]?.let { cover ->
                        decodedDishByPhoto.putIfAbsent(photo.id, cover)
                    }
                }
                // Other photos are decoded only when they have a file name and no photo-id cache
                // entry yet.
                !decodedDishByPhoto.containsKey(photo.id) && photo.fileName != null -> launch {
                    decodeVisiblePhoto(
                        decodeSemaphore,
                        resolvePhoto,
                        photo,
                        decodedDishByPhoto,
                        phase2Added,
                    )
                }
            }
        }
    }
}
