/*
 * Supplies a file on disk as a blob payload. Its size and hash come from the caller, and each
 * openStream opens a fresh buffered stream.
 */
package com.quaririo.zhengdian.data.sync

import java.io.File
import java.io.InputStream

data class FileBlobPayload(
    override val ext: String,
    val file: File,
    override val totalBytes: Long,
    override val sha256Hex: String,
) : LanSyncBlobPayload {
    override fun openStream(): InputStream = file.inputStream().buffered(8192)
}
