/*
 * Exception pairing a LanSyncErrorCode with a message and an optional cause.
 */
package com.quaririo.zhengdian.data.sync

class LanSyncException(
    val code: LanSyncErrorCode,
    override val message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
