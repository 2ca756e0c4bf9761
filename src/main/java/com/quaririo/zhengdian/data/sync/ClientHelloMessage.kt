/*
 * Serializable hello message carrying the client's protocol version, mode, two public keys and a
 * nonce.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

/**
 * A missing protocolVersion decodes as 1; every other field is required.
 */
@Serializable
data class ClientHelloMessage(
    val protocolVersion: Int = 1,
    val mode: String,
    val clientIdentityPub: String,
    val clientEphemeralPub: String,
    val clientNonce: String
)
