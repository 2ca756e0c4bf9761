/*
 * Wraps ZhengdianViewModel.setFontStyle as a bound (FontStylePreference) -> Unit setter that a
 * settings screen can hold as a plain callback.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到 ZhengdianViewModel.setFontStyle 的函数引用。
internal class SetFontStyleReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, ZhengdianViewModel::class.java, "setFontStyle", "setFontStyle(Lcom/quaririo/zhengdian/ui/theme/FontStylePreference;)V", 0), Function1<FontStylePreference, Unit> {
    /**
     * The arity of 1 in the constructor matches this single parameter.
     */
    override fun invoke(p0: FontStylePreference) {
        (receiver as ZhengdianViewModel).setFontStyle(p0)
    }
}
