/*
 * Serializable with kotlinx; addresses default to empty and last-sync fields to null, so identity,
 * name, platform and pairing time are required.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

/** 已配对信任设备，密钥 + 业务元数据合并存储 */
@Serializable
data class TrustedPeer(
    val deviceId: String,
    val identityPubB64Url: String,
    val deviceName: String,
    val platform: String,
    val lastKnownAddrs: List<String> = emptyList(),
    val pairedAtMs: Long,
    val lastSyncedAtMs: Long? = null,
    val lastSyncSummary: SyncSummary? = null,
) {
    /**
     * First eight characters of deviceId, or all of it if shorter.
     */
    val shortId: String
        get() = deviceId.take(8)
}
