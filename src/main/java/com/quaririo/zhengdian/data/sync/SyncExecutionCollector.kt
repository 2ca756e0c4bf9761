package com.quaririo.zhengdian.data.sync

import kotlinx.coroutines.flow.FlowCollector

/** 将同步执行状态转交给提示协调器。 */
internal class SyncExecutionCollector(
    private val manager: LanSyncManager,
) : FlowCollector<Triple<Map<String, SyncProgress>, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Map<String, SyncProgress>, Boolean, Boolean>) {
        // The order is progress, batch syncing, pairing in progress. Swapping the two Boolean
        // inputs would still compile but mislabel them.
        val (progressMap, batch, pairing) = value
        manager.promptCoordinator.onSyncExecutionStateChanged(
            syncProgressByPeer = progressMap,
            isBatchSyncing = batch,
            isPairingInProgress = pairing,
        )
    }
}
