/*
 * Settles ties that previous leaves on bento candidates by id, ascending. A nonzero result from
 * previous always decides, so id only matters as the last key.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MagazineBentoThenByIdTieComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = previous.compare(o1, o2).let { comparison ->
        if (comparison == 0) {
            compareValues(
                (o1 as CollectionPosterLogic.BentoCandidate).id,
                (o2 as CollectionPosterLogic.BentoCandidate).id,
            )
        } else {
            comparison
        }
    }
}
