package com.quaririo.zhengdian.data.sync

/**
 * 一次配对会话或重连同步的结果。
 *
 * - [peer] 是会话结束时的 [TrustedPeer]。
 * - [localSummary] 与 [remoteSummary] 分别是本端与对端的同步摘要。
 * - [wasPairing] 为 true 表示本次会话是配对。
 */
data class LanSyncSessionOutcome(
    val peer: TrustedPeer,
    val localSummary: SyncSummary,
    val remoteSummary: SyncSummary,
    val wasPairing: Boolean,
)
