/*
 * Ascending entry.datetime order for EntryWithPhotos items; a null datetime, if the type allows
 * it, sorts first.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class MemorySlicesDatetimeCompareByComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as EntryWithPhotos).entry.datetime, (b as EntryWithPhotos).entry.datetime)
}
