/*
 * Adapts the view model's sync-prompt confirmation into a no-argument callback, and each invoke
 * makes exactly one call.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

/** 对 [ZhengdianViewModel.confirmDiscoveryPromptSync] 的函数引用。 */
class DiscoveryPromptConfirm(
    private val viewModel: ZhengdianViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.confirmDiscoveryPromptSync()
    }
}
