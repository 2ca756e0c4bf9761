/*
 * Combines the given sync flows into LanSyncUiState through the coroutine library's internal
 * combineInternal, which the file-level suppression makes callable, passing each latest-values
 * array to CombineUiStateTransform.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.quaririo.zhengdian.data.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * 将同步相关的各 Flow 组合为 [LanSyncUiState]。
 */
internal class CombineUiStateFlow(
    private val flows: Array<Flow<*>>,
    private val manager: LanSyncManager,
) : Flow<LanSyncUiState> {
    override suspend fun collect(collector: FlowCollector<LanSyncUiState>) {
        val transform = CombineUiStateTransform(manager)
        // The array is sized to flows.size, so the transform's indices must stay within it.
        collector.combineInternal(flows, CombineArrayFactory(flows)) { os ->
            transform.invoke(this, os)
        }
    }
}
