/*
 * Content-type lambda for the grid that returns null for every index, so all cells share one type.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

private class GridPolaroidItemContentType(
    private val items: List<EntryWithPhotos>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
