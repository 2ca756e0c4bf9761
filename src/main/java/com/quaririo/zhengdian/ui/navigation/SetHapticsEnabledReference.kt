/*
 * Wraps ZhengdianViewModel.setHapticsEnabled as a bound (Boolean) -> Unit toggle.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到 ZhengdianViewModel.setHapticsEnabled 的函数引用。
internal class SetHapticsEnabledReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, ZhengdianViewModel::class.java, "setHapticsEnabled", "setHapticsEnabled(Z)V", 0), Function1<Boolean, Unit> {
    /**
     * Forwarded as is; Z in the JVM signature is the primitive boolean.
     */
    override fun invoke(p0: Boolean) {
        (receiver as ZhengdianViewModel).setHapticsEnabled(p0)
    }
}
