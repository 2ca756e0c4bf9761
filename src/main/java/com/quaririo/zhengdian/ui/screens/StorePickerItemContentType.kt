/*
 * Gives the content type for an index by looking up the place at that index.
 */
package com.quaririo.zhengdian.ui.screens

private class StorePickerItemContentType(
    private val items: List<HistoricalPlace>,
    private val contentType: (HistoricalPlace) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
