/*
 * Orders StickerCluster items by latestDatetime, latest first, only after the wrapped comparator
 * finds them equal.
 */
package com.quaririo.zhengdian.domain

class CityClustersLatestDatetimeDescComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues((b as StickerCluster).latestDatetime, (a as StickerCluster).latestDatetime)
        }
    }
}
