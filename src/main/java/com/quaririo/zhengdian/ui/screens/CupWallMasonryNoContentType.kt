/*
 * Gives every masonry item a null content type; bad indexes throw.
 */
package com.quaririo.zhengdian.ui.screens

private class CupWallMasonryNoContentType(
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
