/*
 * Serializable sync message carrying only a blobKey, with its type tag defaulting to "blobEnd".
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class BlobEndMessage(
    val type: String = "blobEnd",
    val blobKey: String,
)
