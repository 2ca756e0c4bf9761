/*
 * Publishes each combined LanSyncUiState by overwriting the manager's _uiState value, with no
 * filtering or merging.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.coroutines.flow.FlowCollector

/** 将组合结果写入 [LanSyncManager._uiState]。 */
internal class LanSyncManagerUiStateCollector(
    private val manager: LanSyncManager,
) : FlowCollector<LanSyncUiState> {
    override suspend fun emit(value: LanSyncUiState) {
        manager._uiState.value = value
    }
}
