/*
 * Wraps ZhengdianViewModel.setWeekStart as a bound (WeekStartPreference) -> Unit setter for the
 * preference that MeContent reads.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到 ZhengdianViewModel.setWeekStart 的函数引用。
internal class SetWeekStartReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, ZhengdianViewModel::class.java, "setWeekStart", "setWeekStart(Lcom/quaririo/zhengdian/data/prefs/WeekStartPreference;)V", 0), Function1<WeekStartPreference, Unit> {
    /**
     * Each call goes to the view model captured when this reference was built.
     */
    override fun invoke(p0: WeekStartPreference) {
        (receiver as ZhengdianViewModel).setWeekStart(p0)
    }
}
