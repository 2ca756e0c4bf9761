package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

/**
 * File-private; deviceName has no default, so decoding fails when that field is missing.
 */
@Serializable
private data class PersistedSyncConfig(
    val deviceName: String,
)
