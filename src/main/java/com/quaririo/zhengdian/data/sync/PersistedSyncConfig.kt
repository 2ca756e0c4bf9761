package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

/**
 * deviceName has no default, so decoding fails when that field is missing.
 */
@Serializable
internal data class PersistedSyncConfig(
    val deviceName: String,
)
