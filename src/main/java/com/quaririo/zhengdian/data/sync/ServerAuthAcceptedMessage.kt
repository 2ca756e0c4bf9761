/*
 * Serializable reply accepting server authentication; type and accepted have defaults, while
 * device name and platform are required.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ServerAuthAcceptedMessage(
    val type: String = "serverAuth",
    val accepted: Boolean = true,
    val deviceName: String,
    val platform: String,
)
