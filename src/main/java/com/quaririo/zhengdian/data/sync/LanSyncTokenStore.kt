package com.quaririo.zhengdian.data.sync

/**
 * 一次性配对 token 的存储抽象。
 *
 * [consumePairToken] 消费以 pairTokenHex 为键的 token，并返回是否成功。
 */
interface LanSyncTokenStore {
    /**
     * nowMs defaults to the current wall-clock time; callers may pass a fixed time.
     */
    fun consumePairToken(pairTokenHex: String, nowMs: Long = System.currentTimeMillis()): Boolean
}
