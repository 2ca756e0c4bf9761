/*
 * Holds a sync stage plus completed and total blob counts, both defaulting to zero.
 */
package com.quaririo.zhengdian.data.sync

data class SyncProgress(
    val stage: SyncStage,
    val completedBlobs: Int = 0,
    val totalBlobs: Int = 0,
)
