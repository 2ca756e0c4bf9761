/*
 * Serializable tally of sync adds, updates and deletes, all defaulting to zero.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncSummary(
    val added: Int = 0,
    val updated: Int = 0,
    val deleted: Int = 0
) {
    /**
     * Negative counts read as no change.
     */
    val hasAnyChanges: Boolean get() = added > 0 || updated > 0 || deleted > 0
}
