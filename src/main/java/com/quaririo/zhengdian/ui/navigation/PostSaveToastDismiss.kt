/*
 * Turns toast dismissal into a one-argument callback, passing the Long argument straight to the
 * view model, including null.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

/** 对 [ZhengdianViewModel.dismissPostSaveToast] 的函数引用。 */
class PostSaveToastDismiss(
    private val viewModel: ZhengdianViewModel
) : Function1<Long?, Unit> {
    override fun invoke(p1: Long?) {
        viewModel.dismissPostSaveToast(p1)
    }
}
