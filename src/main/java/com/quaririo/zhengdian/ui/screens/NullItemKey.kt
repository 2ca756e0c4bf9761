/*
 * One shared stateless instance; its Nothing? return type admits only null.
 */
package com.quaririo.zhengdian.ui.screens

/** 列表项默认的 contentType：对任意项都返回 null。*/
object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null
}
