/*
 * Serializable message reporting added, updated and deleted counts, with type defaulting to
 * "syncComplete".
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncCompleteMessage(
    val type: String = "syncComplete",
    val added: Int,
    val updated: Int,
    val deleted: Int,
)
