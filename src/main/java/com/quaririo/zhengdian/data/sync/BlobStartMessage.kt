/*
 * Serializable sync message giving a blobKey, file extension, Long byte total and sha256 string,
 * with its type tag defaulting to "blobStart".
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class BlobStartMessage(
    val type: String = "blobStart",
    val blobKey: String,
    val ext: String,
    val totalBytes: Long,
    val sha256: String,
)
