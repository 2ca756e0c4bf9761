/*
 * Orders StoreSummary items by latestDatetime, most recent first, but only to break ties left by
 * the wrapped comparator.
 */
package com.quaririo.zhengdian.domain

class AllStoresLatestDatetimeDescComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues((b as StoreSummary).latestDatetime, (a as StoreSummary).latestDatetime)
        }
    }
}
