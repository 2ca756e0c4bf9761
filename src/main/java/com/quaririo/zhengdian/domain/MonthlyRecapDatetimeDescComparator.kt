/*
 * Orders EntryWithPhotos items by entry.datetime descending, swapping operands so later entries
 * come first.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

class MonthlyRecapDatetimeDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as EntryWithPhotos).entry.datetime, (a as EntryWithPhotos).entry.datetime)
}
