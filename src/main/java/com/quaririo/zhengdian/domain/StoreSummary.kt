/*
 * Immutable per-store summary: visit count, latest timestamp, optional city, entries and dish
 * photos, plus an overflow count and empty-slot flag.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity

data class StoreSummary(
    val storeName: String,
    val visitCount: Int,
    val latestDatetime: Long,
    val city: String?,
    val entries: List<EntryWithPhotos>,
    val dishPhotos: List<PhotoEntity>,
    val overflowCount: Int,
    val showEmptySlot: Boolean,
)
