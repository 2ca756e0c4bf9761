/*
 * Sorts EntryWithPhotos items newest first, comparing entry.datetime with the operands reversed.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class AllStoresLambdaDatetimeDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as EntryWithPhotos).entry.datetime, (a as EntryWithPhotos).entry.datetime)
}
