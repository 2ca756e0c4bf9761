/*
 * Turns a per-item key function into the index-based key lookup a lazy grid takes.
 */
package com.quaririo.zhengdian.ui.screens

class CupGridKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
