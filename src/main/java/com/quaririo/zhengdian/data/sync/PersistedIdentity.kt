package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

/**
 * File-private; both key fields lack defaults, so decoding fails if either is absent.
 */
@Serializable
private data class PersistedIdentity(
    val privateKeyPkcs8B64Url: String,
    val publicKeyX962B64Url: String,
)
