/*
 * A single shared key function that maps every item to null.
 */
package com.quaririo.zhengdian.ui.screens

private data object NullItemKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
