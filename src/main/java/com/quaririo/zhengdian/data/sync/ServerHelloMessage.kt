/*
 * Serializable server hello with version, identity and ephemeral public keys, a nonce and a DER
 * signature.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class ServerHelloMessage(
    val protocolVersion: Int = 1,
    val serverIdentityPub: String,
    val serverEphemeralPub: String,
    val serverNonce: String,
    val serverSignatureDer: String,
)
