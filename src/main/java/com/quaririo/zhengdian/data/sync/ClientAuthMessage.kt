/*
 * Serializable clientAuth message carrying a signature string, an optional pair token, device
 * details and the listening port.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ClientAuthMessage(
    val type: String = "clientAuth",
    val clientSignatureDer: String,
    val pairTokenHex: String? = null,
    val deviceName: String,
    val platform: String,
    val listenPort: Int,
)
