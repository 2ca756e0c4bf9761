/*
 * Provides empty window insets from a composable lambda, wrapping the work in a replaceable group
 * and optional trace markers.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** 返回全为 0 的 [WindowInsets]。 */
object ZeroWindowInsets : Function2<Composer, Int, WindowInsets> {
    override fun invoke(composer: Composer, changed: Int): WindowInsets {
        // This must be matched by endReplaceGroup before returning, and the group key here is the
        // same number used for the trace event.
        composer.startReplaceGroup(1592827647)
        if (isTraceInProgress()) {
            traceEventStart(
                1592827647,
                changed,
                -1,
                "com.quaririo.zhengdian.ui.navigation.ZhengdianAppContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ZhengdianNavHost.kt:601)"
            )
        }
        // A new WindowInsets object is built on every call, because nothing here is remembered
        // across compositions.
        val zero = WindowInsets(0, 0, 0, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceGroup()
        return zero
    }
}
