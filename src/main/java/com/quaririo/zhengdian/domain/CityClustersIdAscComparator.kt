/*
 * Breaks ties left by the wrapped comparator by StickerCluster.id ascending, so a smaller id like
 * 2 precedes 5.
 */
package com.quaririo.zhengdian.domain

class CityClustersIdAscComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues((a as StickerCluster).id, (b as StickerCluster).id)
        }
    }
}
