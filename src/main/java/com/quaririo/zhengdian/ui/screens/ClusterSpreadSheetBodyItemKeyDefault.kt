/*
 * Key function that returns null for any item passed in.
 */
package com.quaririo.zhengdian.ui.screens

object ClusterSpreadSheetBodyItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
