/*
 * Captures the arguments of meHarvestSheetRestart so the call can run later as a (Composer, Int)
 * function, with the caller supplying the composer and the changed flags.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composer
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.domain.HarvestSnapshot
import com.quaririo.zhengdian.ui.VisibleCityCards
import java.time.ZoneId

/**
 * The fourteen fields go out in declaration order, then composer and changed; first, second and
 * third are all Int, so reordering them still compiles.
 */
class MeHarvestSheetsLambda9(
    val sheet: MeHarvestSheet,
    val snapshot: HarvestSnapshot,
    val display: CityDisplay,
    val cards: VisibleCityCards,
    val onSelect: (Any?) -> Unit,
    val zone: ZoneId,
    val preference: WeekStartPreference,
    val onFirst: () -> Unit,
    val onSecond: (Any?) -> Unit,
    val onThird: (Any?) -> Unit,
    val onFourth: (Any?) -> Unit,
    val first: Int,
    val second: Int,
    val third: Int
) : Function2<Composer, Int, Unit> { override fun invoke(composer: Composer, changed: Int): Unit = meHarvestSheetRestart(sheet, snapshot, display, cards, onSelect, zone, preference, onFirst, onSecond, onThird, onFourth, first, second, third, composer, changed) }
