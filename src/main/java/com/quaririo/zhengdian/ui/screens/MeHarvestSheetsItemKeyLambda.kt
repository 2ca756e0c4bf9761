/*
 * Turns an index into a key via key(index, items[index]); bad indexes throw.
 */
package com.quaririo.zhengdian.ui.screens

class MeHarvestSheetsItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
