/*
 * Shows the cup wall's empty-state card, picking its message from the current status filter:
 * COLLECTED gives the no-stickers text, and any other filter gives the all-lit text.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quaririo.zhengdian.R

internal class CupEmptyStateItem(
    private val statusFilter: MutableState<CupSlotFilter>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Reading statusFilter.value here makes the card follow filter changes; it gets no photo
        // resolver and is always drawn dark.
        EmptyCupWallCard(
            message = stringResource(
                if (statusFilter.value == CupSlotFilter.COLLECTED) R.string.empty_no_cup_stickers
                else R.string.cup_wall_all_lit
            ),
            resolvePhoto = null,
            isDark = true,
        )
    }
}
