/*
 * Wraps the view model's prompt dismissal as a no-argument callback that forwards each call
 * directly.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

/** 对 [ZhengdianViewModel.dismissDiscoveryPrompt] 的函数引用。 */
class DiscoveryPromptDismiss(
    private val viewModel: ZhengdianViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissDiscoveryPrompt()
    }
}
