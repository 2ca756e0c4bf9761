/*
 * For bento candidates, uses datetimeMillis, newest first, only when previous returns zero. This
 * makes equal-scoring candidates sort with the most recent first.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MagazineBentoThenByDatetimeDescendingComparator<T>(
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
