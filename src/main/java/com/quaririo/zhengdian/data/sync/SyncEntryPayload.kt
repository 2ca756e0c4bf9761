/*
 * Holds one entry's fields as a kotlinx.serialization model, with its photo metadata nested as a
 * list.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

/**
 * Only datetimeMs and createdAtMs lack defaults, so decoding fails without them, while any other
 * field left out of the input takes its listed default.
 */
@Serializable
data class SyncEntryPayload(
    val datetimeMs: Long,
    val createdAtMs: Long,
    val title: String = "",
    val store: String? = null,
    val city: String? = null,
    val note: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val displayStyle: String = "cover",
    val pickupCode: String? = null,
    val pickupBrand: String? = null,
    val pickupMode: String? = null,
    val pickupSpec: String? = null,
    val hasPickupSticker: Boolean = false,
    val photos: List<SyncPhotoMeta> = emptyList(),
)
