/*
 * Sorts monthly snapshots by datetimeMillis, ascending, oldest first. Both arguments must be
 * MonthlySnapshot instances.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MonthlySelectionDatetimeComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o1 as CollectionPosterLogic.MonthlySnapshot).datetimeMillis,
        (o2 as CollectionPosterLogic.MonthlySnapshot).datetimeMillis,
    )
}
