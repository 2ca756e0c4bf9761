/*
 * Returns null as the content type for every store row; an index out of range still throws.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.domain.StoreSummary

// 分店列表项不区分内容类型。
class AllStoresSheetBodyItemContentType(
    private val items: List<StoreSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
