/*
 * Decodes one entry's cover photo under a shared semaphore permit and stores the result in two
 * concurrent caches, one keyed by entry id and one by photo id. The phase2Added flag is raised
 * only after both caches hold the new image.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun decodeCoverPhoto(
    decodeSemaphore: Semaphore,
    resolvePhoto: (String) -> File?,
    cover: PhotoEntity,
    decodedDishByEntry: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    item: EntryWithPhotos,
    decodedDishByPhoto: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    phase2Added: AtomicBoolean
) {
    // The permit limits how many decodes run at once across all coroutines sharing this semaphore,
    // and withPermit releases it even if decoding throws.
    decodeSemaphore.withPermit {
        val bitmap = resolvePhoto(cover.fileName)?.let { file ->
            decodeUprightSampledBitmap(file, 800)
        }
        // If the file cannot be resolved or decoded, nothing is cached and the flag is left
        // unchanged.
        if (bitmap != null) {
            val normalizedBitmap = if (cover.isCutout) {
                CollectionPosterTemplatesRenderer.trimTransparentBitmapBounds(bitmap)
            } else {
                bitmap
            }
            val decoded = CollectionPosterDecodedPhoto(
                PosterImage.fromBitmap(normalizedBitmap),
                cover.isCutout
            )
            // The same decoded object goes under both keys, so a lookup by entry id or by cover
            // photo id returns one shared image.
            decodedDishByEntry[item.entry.id] = decoded
            decodedDishByPhoto[cover.id] = decoded
            phase2Added.set(true)
        }
    }
}
