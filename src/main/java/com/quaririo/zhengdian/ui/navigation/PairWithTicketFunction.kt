/*
 * Adapts pairWithTicket to a (String) -> Unit value, handing the ticket text over unchanged
 * without checking it.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

internal class PairWithTicketFunction(
    private val viewModel: ZhengdianViewModel,
) : (String) -> Unit {
    override fun invoke(ticket: String) {
        viewModel.pairWithTicket(ticket)
    }
}
