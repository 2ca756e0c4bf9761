/*
 * Converts an index into the staggered-grid span that span returns for the entry at that index; a
 * bad index throws.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class CupWallMasonryItemSpan(
    private val span: (EntryWithPhotos) -> StaggeredGridItemSpan,
    private val items: List<EntryWithPhotos>,
) : Function1<Int, StaggeredGridItemSpan> {
    override fun invoke(index: Int): StaggeredGridItemSpan =
        span(items[index])
}
