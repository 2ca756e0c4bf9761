/*
 * Exposes generatePairingTicket as a no-argument function value; each invoke forwards exactly one
 * call.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

internal class GeneratePairingTicketFunction(
    private val viewModel: ZhengdianViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.generatePairingTicket()
    }
}
