/*
 * Wraps ZhengdianViewModel.downloadWenkaiFont as a no-argument () -> Unit callback bound to one
 * view model instance.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到 ZhengdianViewModel.downloadWenkaiFont 的函数引用。
internal class DownloadWenkaiFontReference(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, ZhengdianViewModel::class.java, "downloadWenkaiFont", "downloadWenkaiFont()V", 0), Function0<Unit> {
    /**
     * Casts the bound receiver on each call, so a receiver of another type throws here.
     */
    override fun invoke() {
        (receiver as ZhengdianViewModel).downloadWenkaiFont()
    }
}
