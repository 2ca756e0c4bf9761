/*
 * A content-type function that ignores its item and always returns null.
 */
package com.quaririo.zhengdian.ui.screens

private object CupWallItemsNoType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

}
