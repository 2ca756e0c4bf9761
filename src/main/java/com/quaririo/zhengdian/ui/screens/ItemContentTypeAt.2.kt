/*
 * Turns a list index into that item's content type via the supplied lambda.
 */
package com.quaririo.zhengdian.ui.screens

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
