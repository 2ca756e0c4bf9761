/*
 * Records a blob staged in a file, with its key, size and hash.
 */
package com.quaririo.zhengdian.data.sync

import java.io.File

data class StagedBlobFile(
    val blobKey: String,
    val ext: String,
    val file: File,
    val totalBytes: Long,
    val sha256Hex: String,
)
