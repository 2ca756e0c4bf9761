/*
 * Serializable archive root; only exportedAt lacks a default, so decoding requires it.
 */
package com.quaririo.zhengdian.data.archive

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveV2Document(
    val schemaVersion: Int = 2,
    val exportedAt: String,
    val sourcePlatform: String = "android",
    val entries: List<ArchiveV2Entry> = emptyList(),
)
