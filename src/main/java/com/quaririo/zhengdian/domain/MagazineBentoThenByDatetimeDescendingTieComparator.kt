/*
 * Applies the same newest-first datetimeMillis tiebreak to bento candidates, used only when
 * previous returns zero. Any nonzero result from previous is returned unchanged.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MagazineBentoThenByDatetimeDescendingTieComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = previous.compare(o1, o2).let { comparison ->
        if (comparison == 0) {
            compareValues(
                (o2 as CollectionPosterLogic.BentoCandidate).datetimeMillis,
                (o1 as CollectionPosterLogic.BentoCandidate).datetimeMillis,
            )
        } else {
            comparison
        }
    }
}
