/*
 * Orders EntryWithPhotos items oldest first by comparing entry.datetime with a and b unswapped.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class MemorySlicesDatetimeAscComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as EntryWithPhotos).entry.datetime, (b as EntryWithPhotos).entry.datetime)
}
