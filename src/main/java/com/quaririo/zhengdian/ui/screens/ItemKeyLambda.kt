/*
 * Builds a list key for an index from the index and its item.
 */
package com.quaririo.zhengdian.ui.screens

internal class ItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<HomeJournalStreamLogic.StreamListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
