/*
 * Adapts a span function that needs the entry to the grid's scope-and-index span lambda. It looks
 * up the entry in the list by index and passes the scope on unchanged.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class GridPolaroidItemSpan(
    private val span: (LazyGridItemSpanScope, Int, EntryWithPhotos) -> GridItemSpan,
    private val items: List<EntryWithPhotos>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
