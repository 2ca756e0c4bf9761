/*
 * Serializable sync message naming a blobKey, with its type tag defaulting to "blobMissing".
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class BlobMissingMessage(
    val type: String = "blobMissing",
    val blobKey: String,
)
