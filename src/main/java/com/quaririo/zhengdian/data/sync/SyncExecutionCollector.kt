package com.quaririo.zhengdian.data.sync

import kotlinx.coroutines.flow.FlowCollector

/** 将同步执行状态转交给提示协调器。 */
internal class SyncExecutionCollector(
    private val manager: LanSyncManager,
) : FlowCollector<Triple<Map<String, SyncProgress>, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Map<String, SyncProgress>, Boolean, Boolean>) {
        // The order is progress, failed, has-scan-results. Swapping the two Boolean inputs would
        // still compile but mislabel them.
        val (progressMap, failed, hasScanResults) = value
        manager.promptCoordinator.onSyncExecutionStateChanged(
            syncProgress = progressMap,
            anyPeerSyncFailed = failed,
            anyPeerHasScanResults = hasScanResults,
        )
    }
}
