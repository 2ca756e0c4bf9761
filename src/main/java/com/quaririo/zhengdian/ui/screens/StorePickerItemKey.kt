/*
 * Gives the key for an index from the place at that index.
 */
package com.quaririo.zhengdian.ui.screens

private class StorePickerItemKey(
    private val items: List<HistoricalPlace>,
    private val key: (HistoricalPlace) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
