/*
 * Indexes items directly, so an out-of-range index throws before key is called.
 */
package com.quaririo.zhengdian.ui.screens

/**
 * 将下标映射为 [items] 中对应元素的 key。
 */
private class CupWallGridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
