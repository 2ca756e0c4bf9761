package com.quaririo.zhengdian.data.sync

import java.io.InputStream

/**
 * Represents a binary object to be streamed to the peer.
 */
interface LanSyncBlobPayload {
    /** File extension (e.g. "jpg", "png", "mp4"). */
    val ext: String

    /** Total plaintext byte length (pre-encryption). */
    val totalBytes: Long

    /** SHA-256 of all bytes, hex-encoded. */
    val sha256Hex: String

    /** Open input stream for sequential reading. Caller MUST close it. */
    fun openStream(): InputStream
}
