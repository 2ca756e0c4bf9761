/*
 * Tie-breaker for Pairs holding an EntryWithPhotos in first: when the wrapped comparator returns
 * zero, the larger entry.id sorts first.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class CupPocketIdDescComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues(
                ((b as Pair<*, *>).first as EntryWithPhotos).entry.id,
                ((a as Pair<*, *>).first as EntryWithPhotos).entry.id
            )
        }
    }
}
