/*
 * Settles ties that previous leaves on cup snapshots by id, ascending. A nonzero result from
 * previous always wins, so id only orders items that are otherwise equal.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class CupWallStatsThenByIdComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = previous.compare(o1, o2).let { comparison ->
        if (comparison == 0) {
            compareValues(
                (o1 as CollectionPosterLogic.CupSnapshot).id,
                (o2 as CollectionPosterLogic.CupSnapshot).id,
            )
        } else {
            comparison
        }
    }
}
