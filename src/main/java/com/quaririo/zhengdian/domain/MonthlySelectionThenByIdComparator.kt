/*
 * Settles ties that previous leaves on monthly snapshots by id, ascending. A nonzero result from
 * previous always decides, so id is only the last key.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MonthlySelectionThenByIdComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = previous.compare(o1, o2).let { comparison ->
        if (comparison == 0) {
            compareValues(
                (o1 as CollectionPosterLogic.MonthlySnapshot).id,
                (o2 as CollectionPosterLogic.MonthlySnapshot).id,
            )
        } else {
            comparison
        }
    }
}
