/*
 * Gives each staggered-grid item its key by running key on the entry at that index.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class CupWallMasonryItemKey(
    private val key: (EntryWithPhotos) -> Any,
    private val items: List<EntryWithPhotos>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
