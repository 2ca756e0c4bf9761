/*
 * Adapts a per-item content-type function to the index-based form a lazy grid expects.
 */
package com.quaririo.zhengdian.ui.screens

class CupGridContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
