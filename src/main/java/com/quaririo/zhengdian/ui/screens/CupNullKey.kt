package com.quaririo.zhengdian.ui.screens

// Default per-item lambda of the grid's items(): yields no value for any item.
object CupNullKey : (Any?) -> Any? {
    /**
     * A single shared instance, so the argument never changes between recompositions.
     */
    override fun invoke(item: Any?): Any? = null
}
