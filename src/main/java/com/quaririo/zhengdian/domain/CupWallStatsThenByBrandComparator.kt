/*
 * Breaks ties left by previous by brand, ascending, on brand breakdowns. If it wraps the count
 * comparator, the result is count descending, then brand alphabetical.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class CupWallStatsThenByBrandComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = previous.compare(o1, o2).let { comparison ->
        if (comparison == 0) {
            compareValues(
                (o1 as CollectionPosterLogic.BrandBreakdown).brand,
                (o2 as CollectionPosterLogic.BrandBreakdown).brand,
            )
        } else {
            comparison
        }
    }
}
