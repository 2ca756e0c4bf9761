package com.quaririo.zhengdian.ui.screens

/**
 * Every in-range index yields null; an out-of-range one throws.
 */
class MeHarvestSheetsItemTypeLambda(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    // Reads the item only to check the index; no content type is given.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
