/*
 * Holds one record's sync metadata, serializable via kotlinx.serialization, and derives its
 * effective timestamp and deletion state.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncManifestItem(
    val id: String,
    val updatedAtMs: Long,
    val deletedAtMs: Long? = null,
    val metadataDigest: String,
    val entry: SyncEntryPayload? = null,
) {
    /**
     * Deletion time wins when set: updated 100, deleted 250 gives 250.
     */
    val effectiveMs: Long get() = deletedAtMs ?: updatedAtMs
    val isDeleted: Boolean get() = deletedAtMs != null
}
