/*
 * Decodes an entry's sticker image and stores it in the shared map under the entry id, replacing
 * any earlier sticker for that entry.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun decodeCollectionPosterSticker(
  decodeSemaphore: Semaphore,
  resolvePhoto: (String) -> File?,
  stickerFileName: String,
  decodedCupStickers: ConcurrentHashMap<String, PosterImage>,
  item: EntryWithPhotos,
) {
  // The semaphore limits how many stickers are decoded at once
  decodeSemaphore.withPermit {
    val file = resolvePhoto(stickerFileName)
    val bitmap = if (file != null) decodeUprightSampledBitmap(file, 760) else null
    // If the file is not found or cannot be decoded, nothing is stored for this entry.
    if (bitmap != null) {
      decodedCupStickers[item.entry.id] = PosterImage.fromBitmap(bitmap)
    }
  }
}
