/*
 * Maps a lazy-grid index to the content type of that item.
 */
package com.quaririo.zhengdian.ui.screens

private class CupWallGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
