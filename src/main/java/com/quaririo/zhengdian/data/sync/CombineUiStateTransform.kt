package com.quaririo.zhengdian.data.sync

import kotlinx.coroutines.flow.FlowCollector

/** 组合结果转换：构造 [LanSyncUiState]。 */
internal class CombineUiStateTransform(
    private val manager: LanSyncManager,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(
        collector: FlowCollector<LanSyncUiState>,
        os: Array<Any?>,
    ) {
        // Each index is cast to the type of the flow at that position, so the nine flows must keep
        // this order or a ClassCastException follows. shortDeviceId is read directly, so it never
        // triggers an emit.
        collector.emit(
            LanSyncUiState(
                deviceName = os[0] as String,
                shortDeviceId = manager.stores.identity.shortId,
                pairedPeers = os[1] as List<TrustedPeer>,
                onlineDeviceIds = os[2] as Set<String>,
                activeTicket = os[3] as ActivePairingTicket?,
                syncProgressByPeer = os[4] as Map<String, SyncProgress>,
                isBatchSyncing = os[5] as Boolean,
                isPairingInProgress = os[6] as Boolean,
                bannerEvent = os[7] as SyncBannerEvent?,
                discoveryPrompt = os[8] as DiscoveryPromptState?,
            ),
        )
    }
}
