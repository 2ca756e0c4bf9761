/*
 * Serializable message whose type defaults to "manifestEnd", with a totalItems count.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

/**
 * totalItems has no default, so decoding fails when it is missing.
 */
@Serializable
data class ManifestEndMessage(val type: String = "manifestEnd", val totalItems: Int)
