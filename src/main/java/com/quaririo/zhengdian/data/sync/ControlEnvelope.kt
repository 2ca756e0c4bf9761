/*
 * Serializable message holding a single required type string and no other fields.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ControlEnvelope(
    val type: String
)
