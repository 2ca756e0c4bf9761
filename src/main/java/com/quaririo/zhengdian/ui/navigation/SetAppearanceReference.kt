/*
 * Wraps ZhengdianViewModel.setAppearance as a bound (AppearancePreference) -> Unit setter. Kotlin
 * function references compare equal when owner, name, signature and receiver match.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.AppearancePreference
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到 ZhengdianViewModel.setAppearance 的函数引用。
internal class SetAppearanceReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, ZhengdianViewModel::class.java, "setAppearance", "setAppearance(Lcom/quaririo/zhengdian/ui/theme/AppearancePreference;)V", 0), Function1<AppearancePreference, Unit> {
    /**
     * Forwards the chosen preference unchanged.
     */
    override fun invoke(p0: AppearancePreference) {
        (receiver as ZhengdianViewModel).setAppearance(p0)
    }
}
