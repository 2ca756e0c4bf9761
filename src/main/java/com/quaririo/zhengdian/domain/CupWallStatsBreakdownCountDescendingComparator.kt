/*
 * Sorts brand breakdowns by count, highest first. For example, with counts 3 and 5,
 * compareValues(5, 3) is positive, so the 3 sorts later.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class CupWallStatsBreakdownCountDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o2 as CollectionPosterLogic.BrandBreakdown).count,
        (o1 as CollectionPosterLogic.BrandBreakdown).count,
    )
}
