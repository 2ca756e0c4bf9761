/*
 * Serializable holder for the saved trusted-peer list, which defaults to empty.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedTrustedPeers(
    val peers: List<TrustedPeer> = emptyList(),
)
