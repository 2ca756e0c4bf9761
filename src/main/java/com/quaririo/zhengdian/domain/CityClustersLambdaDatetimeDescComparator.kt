/*
 * Orders EntryWithPhotos items by entry.datetime descending; a null datetime, if the type allows
 * it, sorts last.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class CityClustersLambdaDatetimeDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as EntryWithPhotos).entry.datetime, (a as EntryWithPhotos).entry.datetime)
}
