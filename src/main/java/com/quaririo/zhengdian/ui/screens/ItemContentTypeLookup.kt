/*
 * Turns a per-item content-type function into one that takes an index, by looking the index up in
 * the entry list.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<EntryWithPhotos>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
