/*
 * Turns a per-item contentType function into an index lookup over items; an out-of-range index
 * throws.
 */
package com.quaririo.zhengdian.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
