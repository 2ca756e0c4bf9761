package com.quaririo.zhengdian.data.sync

import java.util.concurrent.ConcurrentHashMap

/**
 * Simple in-memory PairToken store. Tokens are one-shot and expire after their TTL.
 */
class InMemoryPendingTokenStore : LanSyncTokenStore {
    private val tokens = ConcurrentHashMap<String, Long>() // hex -> expiryMs

    /** Generate a fresh random 16-byte PairToken and register its expiry. */
    fun issueToken(ttlMs: Long = 900_000L, nowMs: Long = System.currentTimeMillis()): ByteArray {
        // Purging on every issue keeps unused tokens from piling up.
        purgeExpired(nowMs)
        val token = LanSyncCrypto.randomBytes(16)
        // Keys are lowercase hex. The default TTL of 900,000 ms is 15 minutes.
        tokens[LanSyncCrypto.toHexLower(token)] = nowMs + ttlMs
        return token
    }

    /** @see LanSyncTokenStore */
    override fun consumePairToken(pairTokenHex: String, nowMs: Long): Boolean {
        purgeExpired(nowMs)
        // Trimming and lowercasing lets uppercase or padded hex match the stored key.
        val key = pairTokenHex.trim().lowercase()
        val exp = tokens.remove(key) ?: return false
        // Removal makes the token one-shot. A token whose expiry equals nowMs is still accepted.
        return exp >= nowMs
    }

    fun clearAll() {
        tokens.clear()
    }

    private fun purgeExpired(nowMs: Long) {
        val it = tokens.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.value < nowMs) it.remove()
        }
    }
}
