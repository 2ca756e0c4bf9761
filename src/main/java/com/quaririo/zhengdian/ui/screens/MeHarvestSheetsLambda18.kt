/*
 * Holds the inputs of storeSummarySheetItems so the call can be passed as a function of a
 * LazyListScope and run later.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.quaririo.zhengdian.domain.StoreSummary
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.time.ZoneId

/**
 * The nine fields go out in declaration order, scope last; onFirst and onThird share a type, so
 * mixing them up still compiles.
 */
class MeHarvestSheetsLambda18(
    val summary: StoreSummary,
    val colors: ZhengdianColors,
    val onFirst: (Any?) -> Unit,
    val typography: ShikeTypography,
    val count: Int,
    val onSecond: () -> Unit,
    val onThird: (Any?) -> Unit,
    val label: String,
    val zone: ZoneId
) : Function1<LazyListScope, Unit> { override fun invoke(scope: LazyListScope): Unit = storeSummarySheetItems(summary, colors, onFirst, typography, count, onSecond, onThird, label, zone, scope) }
