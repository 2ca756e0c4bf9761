/*
 * Index-to-key adapter: index i yields key(items[i]), so keys follow list order.
 */
package com.quaririo.zhengdian.ui.screens

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
