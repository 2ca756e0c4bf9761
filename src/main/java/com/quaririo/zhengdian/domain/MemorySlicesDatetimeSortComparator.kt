/*
 * Compares EntryWithPhotos items by entry.datetime so that earlier entries sort before later ones.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class MemorySlicesDatetimeSortComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as EntryWithPhotos).entry.datetime, (b as EntryWithPhotos).entry.datetime)
}
