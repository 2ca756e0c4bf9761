/*
 * Sorts Pairs whose first holds an EntryWithPhotos by that entry's datetime, newest first.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.EntryWithPhotos

// 集杯背包内排序:datetime DESC;id DESC
class CupPocketDatetimeDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        ((b as Pair<*, *>).first as EntryWithPhotos).entry.datetime,
        ((a as Pair<*, *>).first as EntryWithPhotos).entry.datetime
    )
}
