package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

/**
 * Both key fields lack defaults, so decoding fails if either is absent.
 */
@Serializable
internal data class PersistedIdentity(
    val privateKeyPkcs8B64Url: String,
    val publicKeyX962B64Url: String,
)
