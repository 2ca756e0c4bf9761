/*
 * Declares peer storage for sync: looking up and saving trusted peers by hex device id, and
 * recording completed syncs.
 */
package com.quaririo.zhengdian.data.sync

/**
 * 同步侧 peer 状态存储抽象。
 */
interface LanSyncPeerStore {
    fun getTrustedPeer(deviceIdHex: String): TrustedPeer?

    fun upsertTrustedPeer(peer: TrustedPeer)

    fun recordSyncCompleted(
        deviceIdHex: String,
        deviceName: String,
        platform: String,
        remoteAddr: String?,
        syncedAtMs: Long,
        summary: SyncSummary,
    )
}
