/*
 * For cup snapshots, uses datetimeMillis, newest first, only when previous reports a tie. Any
 * other result from previous is passed through unchanged, so previous takes priority.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class CupWallStatsThenByDatetimeDescendingComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = previous.compare(o1, o2).let { comparison ->
        if (comparison == 0) {
            compareValues(
                (o2 as CollectionPosterLogic.CupSnapshot).datetimeMillis,
                (o1 as CollectionPosterLogic.CupSnapshot).datetimeMillis,
            )
        } else {
            comparison
        }
    }
}
