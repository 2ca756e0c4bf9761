/*
 * Turns an item-based content-type function into the index-based one a lazy grid takes, reading
 * each item from items by index.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.domain.StickerPhotoItem

// 按下标取全部贴纸面板中网格项的内容类型。
class AllStickersSheetBodyItemContentType(
    private val contentType: (StickerPhotoItem) -> Any?,
    private val items: List<StickerPhotoItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
