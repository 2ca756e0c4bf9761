package com.quaririo.zhengdian.data.sync

/** 将同步进度与两个状态标志组成三元组。 */
internal class SyncExecutionZipper {
    /**
     * f and h are the batch-syncing and pairing flags, as SyncExecutionCollector reads them.
     */
    suspend fun invoke(
        s: Map<String, SyncProgress>,
        f: Boolean,
        h: Boolean,
    ): Triple<Map<String, SyncProgress>, Boolean, Boolean> = Triple(s, f, h)
}
