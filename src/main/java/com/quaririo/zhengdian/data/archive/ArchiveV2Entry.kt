/*
 * Holds one archive entry as a serializable record with timestamps, place and pickup details, a
 * display style and photos.
 */
package com.quaririo.zhengdian.data.archive

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, datetime or createdAt is missing, since they have no defaults; any other
 * absent key takes its default: null, an empty title, the cover style or no photos.
 */
@Serializable
data class ArchiveV2Entry(
    val id: String,
    val datetime: String,
    val createdAt: String, // 创建时间
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val title: String = "",
    val store: String? = null,
    val city: String? = null,
    val note: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val displayStyle: String = "cover", // 默认 "cover"
    val pickupCode: String? = null,
    val pickupBrand: String? = null,
    val pickupMode: String? = null,
    val pickupSpec: String? = null,
    val pickupStickerFile: String? = null,
    val photos: List<ArchiveV2Photo> = emptyList(),
)
