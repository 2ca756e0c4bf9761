/*
 * Settles ties that previous leaves on bento candidates by id, ascending. Candidates equal on
 * every earlier key then keep one order on every run.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MagazineBentoThenByIdComparator<T>(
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
