/*
 * Turns an item-based span function into the index-based one a lazy grid takes, passing the span
 * scope through.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.quaririo.zhengdian.domain.StickerPhotoItem

// 全部贴纸面板中网格项所占列数。
class AllStickersSheetBodyItemSpan(
    private val span: (LazyGridItemSpanScope, StickerPhotoItem) -> GridItemSpan,
    private val items: List<StickerPhotoItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws before span is called.
        return span(scope, items[index])
    }
}
