/*
 * Serializable pairing of a blob key with a cutout flag.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class WantBlobItem(
    val blobKey: String,
    val isCutout: Boolean,
)
