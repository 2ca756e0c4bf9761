/*
 * Turns a key function of index and store into the index-only key callback a lazy list takes.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.domain.StoreSummary

// 按下标生成分店列表项的 key。
class AllStoresSheetBodyItemKey(
    private val key: (Int, StoreSummary) -> Any,
    private val items: List<StoreSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
