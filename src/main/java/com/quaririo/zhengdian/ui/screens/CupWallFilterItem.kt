/*
 * Shows the active filter label as a clearable capsule in the staggered grid. Clearing it fires
 * the haptic callback and then sets the shared selectedMonth state to null, which removes the
 * month filter for every reader of that state.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import java.time.YearMonth

internal class CupWallFilterItem(
    private val activeFilterLabel: String,
    private val triggerHaptic: () -> Unit,
    private val selectedMonth: MutableState<YearMonth?>,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope) {
        val onClick = remember(triggerHaptic) {
            {
                triggerHaptic()
                selectedMonth.value = null
            }
        }
        ActiveFilterCapsule(
            label = activeFilterLabel,
            onClear = { onClick() },
        )
    }
}
