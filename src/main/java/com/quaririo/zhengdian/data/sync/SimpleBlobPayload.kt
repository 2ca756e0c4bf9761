/*
 * Blob payload held in memory, whose size and stream both come from its byte array.
 */
package com.quaririo.zhengdian.data.sync

import java.io.ByteArrayInputStream
import java.io.InputStream

internal data class SimpleBlobPayload(
    override val ext: String,
    val bytes: ByteArray,
    override val sha256Hex: String = LanSyncCrypto.sha256Hex(bytes),
) : LanSyncBlobPayload {
    override val totalBytes: Long
        get() = bytes.size.toLong()

    override fun openStream(): InputStream = ByteArrayInputStream(bytes)
}
