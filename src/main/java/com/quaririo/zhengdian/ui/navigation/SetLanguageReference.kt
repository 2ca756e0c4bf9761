/*
 * Wraps ZhengdianViewModel.setLanguage as a bound (AppLanguage) -> Unit setter that is tied to a
 * single view model instance.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.data.prefs.AppLanguage
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到 ZhengdianViewModel.setLanguage 的函数引用。
internal class SetLanguageReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, ZhengdianViewModel::class.java, "setLanguage", "setLanguage(Lcom/quaririo/zhengdian/data/prefs/AppLanguage;)V", 0), Function1<AppLanguage, Unit> {
    /**
     * The cast means a receiver of another type throws on the first call.
     */
    override fun invoke(p0: AppLanguage) {
        (receiver as ZhengdianViewModel).setLanguage(p0)
    }
}
