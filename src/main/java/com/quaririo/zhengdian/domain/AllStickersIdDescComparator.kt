/*
 * Refines the wrapped comparator: its ties are broken by entry.id, highest first.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class AllStickersIdDescComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        // On a tie, ids 7 and 3 give compareValues(3, 7) < 0, so 7 precedes 3.
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues((b as EntryWithPhotos).entry.id, (a as EntryWithPhotos).entry.id)
        }
    }
}
