/*
 * A function object that ignores its item and always returns null.
 */
package com.quaririo.zhengdian.ui.screens

private object NullItemLambda : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
