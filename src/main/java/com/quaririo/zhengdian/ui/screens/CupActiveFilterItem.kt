/*
 * Renders the grid item showing the active filter label in a capsule. Clearing it gives haptic
 * feedback first, then resets the shared status filter to ALL and the selected block to null, so
 * both filters return to their unfiltered values in one click.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CupActiveFilterItem(
    private val activeFilterLabel: String,
    private val triggerHaptic: () -> Unit,
    private val statusFilter: MutableState<CupSlotFilter>,
    private val selectedBlock: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Keyed on triggerHaptic alone, so the same clear lambda is reused across recompositions
        // until that callback changes; it writes to the MutableState holders this object was built
        // with.
        val onClear = remember(triggerHaptic) {
            {
                triggerHaptic()
                statusFilter.value = CupSlotFilter.ALL
                selectedBlock.value = null
            }
        }
        ActiveFilterCapsule(
            label = activeFilterLabel,
            onClear = onClear,
        )
    }
}
