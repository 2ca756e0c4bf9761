/*
 * Orders EntryWithPhotos items newest first by passing b's entry.datetime before a's to
 * compareValues.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class AllStickersDatetimeDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as EntryWithPhotos).entry.datetime, (a as EntryWithPhotos).entry.datetime)
}
