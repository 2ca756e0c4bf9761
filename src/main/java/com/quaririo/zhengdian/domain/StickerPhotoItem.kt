/*
 * Pairs one photo with an entry so both travel together as one item.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity

data class StickerPhotoItem(
    val entry: EntryWithPhotos,
    val photo: PhotoEntity,
)
