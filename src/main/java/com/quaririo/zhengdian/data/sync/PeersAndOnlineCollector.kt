/*
 * Handles each peers-and-online pair by notifying the prompt coordinator first, then re-syncing
 * the networking lifecycle.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/** 订阅 peers 与 online，通知提示协调器并在锁内同步网络生命周期。 */
internal class PeersAndOnlineCollector(
    private val manager: LanSyncManager,
) : FlowCollector<Pair<List<TrustedPeer>, Set<String>>> {
    override suspend fun emit(value: Pair<List<TrustedPeer>, Set<String>>) {
        val (peers, online) = value
        manager.promptCoordinator.onPeersAndOnlineChanged(peers, online)
        // The lifecycle sync runs only while lifecycleMutex is held.
        manager.lifecycleMutex.withLock {
            manager.syncNetworkingLifecycleLocked()
        }
    }
}
