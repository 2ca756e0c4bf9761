/*
 * Starts parallel decodes for cover photos and pickup stickers that are not yet cached, and
 * returns only after every launched job has finished. Cover photos fill decodedDishByEntry and
 * decodedDishByPhoto through decodeCoverPhoto. Stickers fill decodedCupStickers through
 * decodePickupSticker. All jobs share decodeSemaphore, which bounds how many decodes run at once.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun preparePosterPhotos(
    phase1CoverEntries: List<EntryWithPhotos>,
    decodedDishByEntry: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>,
    sourcePoolEntries: List<EntryWithPhotos>,
    decodedCupStickers: ConcurrentHashMap<String, PosterImage>,
    decodeSemaphore: Semaphore,
    resolvePhoto: (String) -> File?,
    decodedDishByPhoto: ConcurrentHashMap<String, CollectionPosterDecodedPhoto>
) {
    // coroutineScope suspends until all children complete, and it cancels the remaining jobs if
    // one of them fails.
    coroutineScope {
        phase1CoverEntries.forEach { item ->
            val cover = item.coverPhoto
            // An uncached entry whose cover has a null fileName falls to the else branch, finds
            // nothing to alias, and is skipped.
            if (!decodedDishByEntry.containsKey(item.entry.id) && cover?.fileName != null) {
                launch {
                    decodeCoverPhoto(decodeSemaphore, resolvePhoto, cover, decodedDishByEntry, item, decodedDishByPhoto, AtomicBoolean(false))
                }
            } else if (cover != null) {
                // Entry already decoded: make it reachable by its cover photo id as well
                decodedDishByEntry[item.entry.id]?.let { decoded ->
                    decodedDishByPhoto.putIfAbsent(cover.id, decoded)
                }
            }
        }
        // Because launch does not suspend, sticker jobs start alongside the cover jobs rather than
        // after them. Sticker entries with a null or blank file name are never decoded.
        sourcePoolEntries.forEach { item ->
            val sticker = item.entry.pickupStickerFile
            if (!decodedCupStickers.containsKey(item.entry.id) && !sticker.isNullOrBlank()) {
                launch {
                    decodePickupSticker(decodeSemaphore, resolvePhoto, sticker, decodedCupStickers, item)
                }
            }
        }
    }
}
