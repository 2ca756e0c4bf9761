/*
 * Draws the cup slot cell for the group at a grid index, first turning the index into an
 * OtherCodeGroup. It then wires a click action that gives haptic feedback before opening an entry
 * or a code. The remembered action is rebuilt only when the haptic callback, the group or either
 * navigation callback changes.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.io.File

class CupGridItemContent(
    private val items: List<OtherCodeGroup>,
    private val resolvePhoto: (String) -> File,
    private val isDark: Boolean,
    private val triggerHaptic: () -> Unit,
    private val onEntryClick: (String) -> Unit,
    private val onCodeClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws for an index outside the list, so the grid's item count must equal
        // items.size.
        val group = items[index]
        val onClick = remember(triggerHaptic, group, onEntryClick, onCodeClick) {
            CupGroupClickAction(
                triggerHaptic = triggerHaptic,
                group = group,
                onEntryClick = onEntryClick,
                onCodeClick = onCodeClick,
            )
        }
        CupGridSlotCell(
            code = group.code,
            entries = group.entries,
            cupNumber = group.code.hashCode(),
            resolvePhoto = resolvePhoto,
            isDark = isDark,
            onClick = onClick,
        )
    }
}
