/*
 * Adapts removeTrustedPeer to a (String) -> Unit value that forwards the peer id as given.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

internal class RemoveTrustedPeerFunction(
    private val viewModel: ZhengdianViewModel,
) : (String) -> Unit {
    override fun invoke(peerId: String) {
        viewModel.removeTrustedPeer(peerId)
    }
}
