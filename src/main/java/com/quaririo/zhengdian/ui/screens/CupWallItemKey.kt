/*
 * Turns a list index into the key of that item.
 */
package com.quaririo.zhengdian.ui.screens

private class CupWallItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])

}
