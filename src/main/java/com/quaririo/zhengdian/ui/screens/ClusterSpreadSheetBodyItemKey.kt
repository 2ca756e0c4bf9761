/*
 * Turns a per-item key function into the index-based key lookup over a fixed entry list.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class ClusterSpreadSheetBodyItemKey(
    private val key: (Any?) -> Any?,
    private val data: List<EntryWithPhotos>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(data[index])
}
