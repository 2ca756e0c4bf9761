/*
 * Resolves discovered services strictly one after another, so resolves started by this loop never
 * overlap.
 */
package com.quaririo.zhengdian.data.sync

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import kotlinx.coroutines.channels.Channel

/** `startNsdDiscoveryLocked` 启动的循环：逐个解析 channel 中发现的服务。 */
internal class NsdDiscoveryLoop(
        private val channel: Channel<NsdServiceInfo>,
        private val manager: LanSyncManager,
        private val nsdManager: NsdManager,
) {
    suspend fun run() {
        // The loop suspends while the channel is empty and ends only when the channel is closed or
        // the coroutine is cancelled.
        for (pending in channel) {
            manager.resolveSingleService(nsdManager, pending)
        }
    }
}
