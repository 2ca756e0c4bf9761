/*
 * Models the prompt for a discovered peer as asking, syncing with progress that starts at
 * CONNECTING, or a result holding either a summary or error details.
 */
package com.quaririo.zhengdian.data.sync

sealed interface DiscoveryPromptState {
    val peer: TrustedPeer

    data class Ask(override val peer: TrustedPeer) : DiscoveryPromptState

    data class Syncing(
        override val peer: TrustedPeer,
        val progress: SyncProgress = SyncProgress(SyncStage.CONNECTING),
    ) : DiscoveryPromptState

    /**
     * isError is set apart from errorCode, and every field but peer has a default.
     */
    data class Result(
        override val peer: TrustedPeer,
        val summary: SyncSummary? = null,
        val errorCode: LanSyncErrorCode? = null,
        val errorDetail: String? = null,
        val isError: Boolean = false,
    ) : DiscoveryPromptState
}
