/*
 * Immutable value describing one cluster of entries under a HarvestClusterMode, with meal and
 * store counts, the latest timestamp, preview photos and the entries themselves.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity

data class StickerCluster(
    val id: String,
    val mode: HarvestClusterMode,
    val cityName: String? = null,
    val flavorKind: HarvestFlavorKind? = null,
    val mealCount: Int,
    val storeCount: Int,
    val latestDatetime: Long,
    val previewPhotos: List<PhotoEntity>,
    val entries: List<EntryWithPhotos>,
)
