/*
 * Bundles every value memorySliceSheetItems needs, so that call can be handed around as a
 * one-argument function and run once a LazyListScope is supplied.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.domain.MemorySlice
import com.quaririo.zhengdian.ui.VisibleCityCards
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import java.time.ZoneId

/**
 * invoke passes the twelve fields in declaration order with the scope last; onFirst, onThird and
 * onFourth share one type, so a swap there still compiles.
 */
class MeHarvestSheetsLambda14(
    val slice: MemorySlice,
    val cards: VisibleCityCards,
    val colors: ZhengdianColors,
    val display: CityDisplay,
    val typography: ShikeTypography,
    val text: String,
    val zone: ZoneId,
    val onFirst: (Any?) -> Unit,
    val millis: Long,
    val onSecond: () -> Unit,
    val onThird: (Any?) -> Unit,
    val onFourth: (Any?) -> Unit
) : Function1<LazyListScope, Unit> { override fun invoke(scope: LazyListScope): Unit = memorySliceSheetItems(slice, cards, colors, display, typography, text, zone, onFirst, millis, onSecond, onThird, onFourth, scope) }
