package com.quaririo.zhengdian.data.sync

/** 将 peers 与 online 集合组成 Pair。 */
internal class PeersAndOnlineZipper {
    /**
     * Pairs the latest value of each flow so one collector sees both together.
     */
    suspend fun invoke(
        peers: List<TrustedPeer>,
        onlineDeviceIds: Set<String>,
    ): Pair<List<TrustedPeer>, Set<String>> = peers to onlineDeviceIds
}
