/*
 * Sorts cup snapshots newest first by comparing datetimeMillis with the two arguments swapped.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class CupWallStatsDatetimeDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o2 as CollectionPosterLogic.CupSnapshot).datetimeMillis,
        (o1 as CollectionPosterLogic.CupSnapshot).datetimeMillis,
    )
}
