/*
 * Breaks ties from the wrapped comparator by StoreSummary.storeName ascending, keeping a and b in
 * their natural order.
 */
package com.quaririo.zhengdian.domain

class AllStoresNameAscComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues((a as StoreSummary).storeName, (b as StoreSummary).storeName)
        }
    }
}
