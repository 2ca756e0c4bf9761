/*
 * Serializable cache entry: a nullable raw locality plus a retry-after value defaulting to zero.
 */
package com.quaririo.zhengdian.data.map

import kotlinx.serialization.Serializable

@Serializable
data class CityCacheRecord(
    val rawLocality: String?,
    val retryAfterMillis: Long = 0L,
)
