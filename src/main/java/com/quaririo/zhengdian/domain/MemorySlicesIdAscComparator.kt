/*
 * Settles ties from the wrapped comparator by entry.id ascending; ids 3 and 8 yield a negative
 * result, so 3 leads.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class MemorySlicesIdAscComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return when {
            previousResult != 0 -> previousResult
            else -> compareValues((a as EntryWithPhotos).entry.id, (b as EntryWithPhotos).entry.id)
        }
    }
}
