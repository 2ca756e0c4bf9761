package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

/**
 * The receiver's list of blobs to stream; an empty list is still sent, and the peer answers it
 * with blobsDone alone.
 */
@Serializable
data class WantBlobsMessage(
    val type: String = "wantBlobs",
    val blobs: List<WantBlobItem>,
)
