/*
 * Settles ties that previous leaves on monthly snapshots by id, ascending. Snapshots equal on
 * every earlier key then keep the same order on every run.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MonthlySelectionThenByIdTieComparator<T>(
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
