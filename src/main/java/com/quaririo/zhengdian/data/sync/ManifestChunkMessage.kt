/*
 * Serializable message carrying one chunk of manifest items, with type defaulting to
 * "manifestChunk".
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ManifestChunkMessage(
    val type: String = "manifestChunk",
    val items: List<SyncManifestItem>,
)
