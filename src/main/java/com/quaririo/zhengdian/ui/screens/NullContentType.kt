/*
 * Content-type function that returns null for every item passed in.
 */
package com.quaririo.zhengdian.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
