/*
 * Decodes a single source photo under the shared semaphore and caches it by photo id only. Unlike
 * decodeCoverPhoto, it adds no entry-keyed cache.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.PhotoEntity

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun decodeSourcePhoto(
    decodeSemaphore: Semaphore,
    resolvePhoto: (String) -> File?,
    photo: PhotoEntity,
    decodedDishByPhoto: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    phase2Added: AtomicBoolean
) {
    // Resolving, decoding and trimming all happen while the permit is held.
    decodeSemaphore.withPermit {
        val bitmap = resolvePhoto(photo.fileName)?.let { file ->
            decodeUprightSampledBitmap(file, 800)
        }
        if (bitmap != null) {
            // Only cutout photos pass through trimTransparentBitmapBounds. The isCutout flag is
            // also carried into the cached result.
            val normalizedBitmap = if (photo.isCutout) {
                CollectionPosterTemplatesRenderer.trimTransparentBitmapBounds(bitmap)
            } else {
                bitmap
            }
            decodedDishByPhoto[photo.id] = CollectionPosterDecodedPhoto(
                PosterImage.fromBitmap(normalizedBitmap),
                photo.isCutout
            )
            // The flag is raised only after the store succeeds, never on a failed resolve or
            // decode.
            phase2Added.set(true)
        }
    }
}
