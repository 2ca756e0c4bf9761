/*
 * Renders the cup wall's empty-state card as a staggered grid item. The no-cup-stickers message
 * always shows, and the extra hint is added only when the pickup entry list itself is empty;
 * otherwise the hint is null.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos

internal class CupWallEmptyItem(
    private val allPickupEntries: List<EntryWithPhotos>,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope) {
        EmptyCupWallCard(
            emptyMessage = stringResource(R.string.empty_no_cup_stickers),
            hint = if (allPickupEntries.isEmpty()) stringResource(R.string.cup_wall_empty_hint) else null,
        )
    }
}
