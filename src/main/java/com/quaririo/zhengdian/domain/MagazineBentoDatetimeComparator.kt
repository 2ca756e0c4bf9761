/*
 * Sorts bento candidates by datetimeMillis, ascending, oldest first. Both arguments must be
 * BentoCandidate instances.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MagazineBentoDatetimeComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o1 as CollectionPosterLogic.BentoCandidate).datetimeMillis,
        (o2 as CollectionPosterLogic.BentoCandidate).datetimeMillis,
    )
}
