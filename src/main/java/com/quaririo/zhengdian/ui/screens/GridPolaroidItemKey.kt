/*
 * Adapts a key function taking index and entry to the grid's index-only key lambda by looking up
 * the entry.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class GridPolaroidItemKey(
    private val key: (Int, EntryWithPhotos) -> Any,
    private val items: List<EntryWithPhotos>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
