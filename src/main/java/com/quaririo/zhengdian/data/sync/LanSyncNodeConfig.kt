/*
 * Holds this device's sync identity and listen settings, and computes the URL-safe Base64 form of
 * the public key once, at construction.
 */
package com.quaririo.zhengdian.data.sync

import java.security.KeyPair

data class LanSyncNodeConfig(
        val identityKeyPair: KeyPair,
        val identityPub65B: ByteArray,
        val deviceIdHex: String,
        val deviceName: String,
        val platform: String = "android",
        val listenPort: Int,
) {
    val identityPubB64Url: String = LanSyncCrypto.base64UrlEncode(identityPub65B)
}
