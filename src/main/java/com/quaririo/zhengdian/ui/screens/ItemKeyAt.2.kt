/*
 * Turns a list index into the key of the item there.
 */
package com.quaririo.zhengdian.ui.screens

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
