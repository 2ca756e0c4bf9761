/*
 * Turns a per-item key function into one that takes an index, by resolving the index against the
 * entry list first.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<EntryWithPhotos>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
