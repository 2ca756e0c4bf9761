package com.quaririo.zhengdian.data.sync

/**
 * LAN Sync 当前 UI 可消费的状态快照。
 */
data class LanSyncUiState(
    val deviceName: String = "",
    val shortDeviceId: String = "",
    val pairedPeers: List<TrustedPeer> = emptyList(),
    val onlineDeviceIds: Set<String> = emptySet(),
    val activeTicket: ActivePairingTicket? = null,
    val syncProgressByPeer: Map<String, SyncProgress> = emptyMap(),
    val isBatchSyncing: Boolean = false,
    val isPairingInProgress: Boolean = false,
    val bannerEvent: SyncBannerEvent? = null,
    val discoveryPrompt: DiscoveryPromptState? = null,
    /** Set by the sync screen once the camera permission is refused; the scan button says so. */
    val cameraPermissionDenied: Boolean = false,
) {
    /**
     * Any entry in syncProgressByPeer counts as running, so a peer's entry must be removed when
     * its sync ends.
     */
    val isAnySyncRunning: Boolean
        get() = isBatchSyncing || isPairingInProgress || syncProgressByPeer.isNotEmpty()
}
