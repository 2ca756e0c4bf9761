/*
 * Wraps a fixed set of Me screen arguments and three Compose flag words into a two-argument
 * function object, so that a caller holding only a composer and an int can run meScreenContent
 * with the full argument list.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composer
import com.quaririo.zhengdian.data.map.CityDisplay
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityPresentation
import com.quaririo.zhengdian.data.prefs.WeekStartPreference

// Holds the captured arguments and forwards them, with the composer, to meScreenContent.
class MeScreenKtExternalSyntheticLambda12(
    val items: List<*>,
    val cities: CityDisplay,
    val presentation: CityPresentation,
    val labelCache: CityLabelCache,
    val enabled: Boolean,
    val onEnabledChange: Function1<*, *>,
    val weekStart: WeekStartPreference,
    val onPrimaryAction: Function0<*>,
    val onSecondaryAction: Function0<*>,
    val onSelect: Function1<*, *>,
    val onAlternateSelect: Function1<*, *>,
    val onDismiss: Function0<*>,
    val changedFlags: Int,
    val moreChangedFlags: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * The captured changedFlags, moreChangedFlags and defaultFlags stay as given at construction,
     * while the flags argument of each call is placed last, after the composer, and
     * meScreenContent's result is returned as is.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return meScreenContent(items, cities, presentation, labelCache, enabled, onEnabledChange, weekStart, onPrimaryAction, onSecondaryAction, onSelect, onAlternateSelect, onDismiss, changedFlags, moreChangedFlags, defaultFlags, composer, flags)
    }
}
