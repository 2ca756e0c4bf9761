/*
 * Serializable photo metadata for sync; missing keys other than id and order decode to null or
 * false.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncPhotoMeta(
    val id: String,
    val order: Int,
    val name: String? = null,
    val category: String? = null,
    val isCutout: Boolean = false,
    val archived: Boolean = false,
    val hasDisplay: Boolean = false,
    val hasOriginal: Boolean = false,
)
