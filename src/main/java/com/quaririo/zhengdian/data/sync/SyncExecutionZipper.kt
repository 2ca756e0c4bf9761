package com.quaririo.zhengdian.data.sync

/** 将同步进度与两个状态标志组成三元组。 */
internal class SyncExecutionZipper {
    /**
     * The flags come in the order SyncExecutionCollector reads them.
     */
    suspend fun invoke(
        progressByPeer: Map<String, SyncProgress>,
        isBatchSyncing: Boolean,
        isPairingInProgress: Boolean,
    ): Triple<Map<String, SyncProgress>, Boolean, Boolean> = Triple(progressByPeer, isBatchSyncing, isPairingInProgress)
}
