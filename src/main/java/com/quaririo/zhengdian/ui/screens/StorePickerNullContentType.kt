/*
 * A content-type function that returns null for every item.
 */
package com.quaririo.zhengdian.ui.screens

private object StorePickerNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
