/*
 * For monthly snapshots, uses datetimeMillis, newest first, only when previous reports a tie.
 * Wrapping the score comparator gives highest score, then most recent.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MonthlySelectionThenByDatetimeDescendingComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = previous.compare(o1, o2).let { comparison ->
        if (comparison == 0) {
            compareValues(
                (o2 as CollectionPosterLogic.MonthlySnapshot).datetimeMillis,
                (o1 as CollectionPosterLogic.MonthlySnapshot).datetimeMillis,
            )
        } else {
            comparison
        }
    }
}
