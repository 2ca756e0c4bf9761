/*
 * Wraps ZhengdianViewModel.resetInAppUpdateDownload as a bound () -> Unit, so the reset can be
 * passed around as a plain callback.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到 ZhengdianViewModel.resetInAppUpdateDownload 的函数引用。
internal class ResetInAppUpdateDownloadReference(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, ZhengdianViewModel::class.java, "resetInAppUpdateDownload", "resetInAppUpdateDownload()V", 0), Function0<Unit> {
    /**
     * Each call goes to the view model captured at construction.
     */
    override fun invoke() {
        (receiver as ZhengdianViewModel).resetInAppUpdateDownload()
    }
}
