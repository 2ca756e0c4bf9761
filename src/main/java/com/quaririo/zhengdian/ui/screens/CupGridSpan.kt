/*
 * Adapts a per-item span function to the grid's (scope, index) span callback. It passes the span
 * scope through unchanged and looks the index up in items, which must cover every index the grid
 * asks for.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CupGridSpan<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
