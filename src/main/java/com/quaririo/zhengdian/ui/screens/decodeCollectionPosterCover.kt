/*
 * Decodes one entry's cover photo into a poster image and stores the same result in two shared
 * maps, one keyed by entry id and one by photo id, so later steps can look it up either way.
 * ConcurrentHashMap lets several of these calls write at the same time.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun decodeCollectionPosterCover(
  decodeSemaphore: Semaphore,
  resolvePhoto: (String) -> File?,
  cover: PhotoEntity,
  decodedDishByEntry: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
  item: EntryWithPhotos,
  decodedDishByPhoto: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
) {
  // The semaphore limits how many photos are decoded at once
  decodeSemaphore.withPermit {
    // If there is no file name, or the file cannot be resolved, neither map is changed.
    val file = cover.fileName?.let(resolvePhoto)
    val bitmap = if (file != null) decodeUprightSampledBitmap(file, 800) else null
    if (bitmap != null) {
      val trimmed = if (cover.isCutout) {
        CollectionPosterTemplatesRenderer.trimTransparentBitmapBounds(bitmap)
      } else {
        bitmap
      }
      val photo = CollectionPosterDecodedPhoto(PosterImage.fromBitmap(trimmed), cover.isCutout)
      decodedDishByEntry[item.entry.id] = photo
      decodedDishByPhoto[cover.id] = photo
    }
  }
}
