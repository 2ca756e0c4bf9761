/*
 * Maps a list index to its item's content type, which can only be null.
 */
package com.quaririo.zhengdian.ui.screens

private class CupWallItemContentType(
    private val contentType: (Any?) -> Nothing?,
    private val items: List<Any?>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = contentType(items[index])

}
