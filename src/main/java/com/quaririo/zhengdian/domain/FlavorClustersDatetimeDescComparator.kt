/*
 * Orders EntryWithPhotos items by entry.datetime, latest first, with no underlying comparator to
 * consult.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class FlavorClustersDatetimeDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as EntryWithPhotos).entry.datetime, (a as EntryWithPhotos).entry.datetime)
}
